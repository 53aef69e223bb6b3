/*
 * Builds the passenger live map's secondary UI: the safety and trip tool buttons, and the dialogs
 * and overlays for sharing, emergencies, reporting, paying the driver, rating, the menu screens,
 * notices and exit. Every composable reads and writes MutableState holders owned by the screen. A
 * button usually only flips a show flag, and the dialog that checks that flag draws or hides
 * itself on the next recomposition. Network work runs in coroutines launched on the scope passed
 * in, with busy flags set before or during that work so buttons can disable themselves. A change
 * to paidConfirmedTripIds is what opens the rating dialog.
 */
package com.example.dialatrip.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dialatrip.OsrmApi
import com.example.dialatrip.PassengerProfileApi
import com.example.dialatrip.R
import com.example.dialatrip.SessionManager
import com.example.dialatrip.TripsApi
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Colours and a compact content padding shared by the small buttons and dialogs below.
 * EmergencyRed also colours payment-detail errors.
 */
private val EmergencyRed = Color(0xFFE53935)
private val OverlayBg = Color(0xFF10141C)
private val SuspendedCardBg = Color(0xFF3A1B1F)
private val CompactButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

/**
 * Recipient of the mailto link that the Email a Referral button builds.
 */
private const val REFERRAL_EMAIL = "help@support.example"

/**
 * The safety buttons, with or without a trip: Emergency (Cancel Emergency while one is active)
 * and Report.
 */
@Composable
internal fun LiveMapSafetyButtons(
    scope: CoroutineScope,
    statusMessage: MutableState<String>,
    activeEmergencyEventId: MutableState<String?>,
    showEmergencyConfirmDialog: MutableState<Boolean>,
    showEmergencyCancelDialog: MutableState<Boolean>,
    showEmergencyPinRequiredDialog: MutableState<Boolean>,
    showReportIssueDialog: MutableState<Boolean>
) {
    // One colour set is created per recomposition and used by whichever emergency button is
    // showing.
    val emergencyColors = ButtonDefaults.buttonColors(containerColor = EmergencyRed, contentColor = WhiteText)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null activeEmergencyEventId means no emergency is running, and the Emergency button
        // only opens the confirm dialog. With an id present, Cancel Emergency does not open the
        // cancel dialog directly. It runs checkEmergencyCancelPin in a coroutine and hands it both
        // the cancel flag and the PIN-required flag, so that check chooses which dialog appears.
        if (activeEmergencyEventId.value == null) {
            Button(
                onClick = { showEmergencyConfirmDialog.value = true },
                colors = emergencyColors,
                contentPadding = CompactButtonPadding
            ) { Text("Emergency", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        } else {
            Button(
                onClick = {
                    scope.launch {
                        checkEmergencyCancelPin(showEmergencyCancelDialog, statusMessage, showEmergencyPinRequiredDialog)
                    }
                },
                colors = emergencyColors,
                contentPadding = CompactButtonPadding
            ) { Text("Cancel Emergency", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
        // Report appears in both emergency states and only opens the report dialog drawn by
        // LiveMapTripDialogs.
        Button(onClick = { showReportIssueDialog.value = true }, contentPadding = CompactButtonPadding) {
            Text("Report", fontSize = 12.sp)
        }
    }
}

/**
 * The active trip's own tools: share on or off, and pay the driver once one is assigned.
 */
@Composable
internal fun LiveMapTripToolsRow(
    trip: TripsApi.TripItem,
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    statusMessage: MutableState<String>,
    isUpdatingShareState: MutableState<Boolean>,
    showEnableShareDialog: MutableState<Boolean>,
    showDisableShareDialog: MutableState<Boolean>,
    paidConfirmedTripIds: MutableState<Set<String>>,
    isMarkingDriverPaymentPaid: MutableState<Boolean>,
    showPayDriverDialog: MutableState<Boolean>,
    driverPaymentDetails: MutableState<TripsApi.DriverPaymentDetails?>,
    driverPaymentError: MutableState<String?>,
    isLoadingDriverPaymentDetails: MutableState<Boolean>
) {
    // Share is always in the row. Both its click action and its label depend on trip.shareEnabled
    // and isUpdatingShareState, passed to ShareToggleAction and ShareTripButtonContent.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = ShareToggleAction(trip.shareEnabled, isUpdatingShareState, showDisableShareDialog, showEnableShareDialog),
        ) { ShareTripButtonContent(trip.shareEnabled, isUpdatingShareState).invoke(this) }
        // Pay Driver appears only when driverId is neither null nor blank. For example, a trip
        // whose driverId is "   " shows only the Share button.
        if (!trip.driverId.isNullOrBlank()) {
            Button(
                onClick = OpenPayDriverDialogAction(
                    scope, activeTrip, statusMessage, paidConfirmedTripIds, isMarkingDriverPaymentPaid,
                    showPayDriverDialog, driverPaymentDetails, driverPaymentError, isLoadingDriverPaymentDetails
                )
            ) { Text("Pay Driver", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * The confirm dialogs for turning trip sharing on and off. Both reload the active trip after the
 * server confirms.
 */
@Composable
internal fun LiveMapShareDialogs(
    statusMessage: MutableState<String>,
    isUpdatingShareState: MutableState<Boolean>,
    showEnableShareDialog: MutableState<Boolean>,
    showDisableShareDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    tripRequested: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    isRouteEstimated: MutableState<Boolean>,
    isEstimatingRoute: MutableState<Boolean>,
    myLocation: MutableState<String>,
    pitStop: MutableState<String>,
    pitStop2: MutableState<String>,
    pitStop3: MutableState<String>,
    selectedPitStopCount: MutableState<Int>,
    myDestination: MutableState<String>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    isReturnTrip: MutableState<Boolean>,
    mapView: MapView,
    nearbyDriverMarkers: List<Marker>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    lastDriverMarkerRotation: MutableState<Float>,
    mapCameraPrefs: SharedPreferences,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    lastPassengerCameraFollowLat: MutableDoubleState,
    lastPassengerCameraFollowLng: MutableDoubleState,
    lastPassengerCameraFollowAtMs: MutableState<Long>,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    lastActiveRouteFitKey: MutableState<String>,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>
) {
    // LocalContext.current can only be read during composition, not inside the click lambda or the
    // coroutine, so it is captured here and passed down to the sharing calls.
    val context = LocalContext.current
    // With no active trip nothing is drawn, even if a share flag is set, and the flags are left as
    // they are.
    val trip = activeTrip.value ?: return
    // enable is read once per recomposition and decides the title, text, confirm label and which
    // server call runs. When both flags are true, the enable dialog wins.
    val enable = showEnableShareDialog.value
    if (!enable && !showDisableShareDialog.value) return
    AlertDialog(
        onDismissRequest = {
            showEnableShareDialog.value = false
            showDisableShareDialog.value = false
        },
        title = { Text(if (enable) "Share Trip" else "Stop Sharing") },
        text = {
            Text(
                if (enable) "Anyone with the link can follow this trip live until it ends."
                else "The shared link will stop showing this trip."
            )
        },
        confirmButton = {
            Button(onClick = {
                showEnableShareDialog.value = false
                showDisableShareDialog.value = false
                setIsUpdatingShareState(isUpdatingShareState, true)
                scope.launch {
                    // Before this coroutine starts, both flags are already cleared and
                    // isUpdatingShareState is set to true. The dialog therefore leaves the screen
                    // at once and the busy state shows while the request runs. trip is the value
                    // captured when the dialog was drawn.
                    if (enable) {
                        enableTripSharing(
                            trip, statusMessage, isUpdatingShareState, scope, activeTrip, tripRequested,
                            estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, isRouteEstimated, isEstimatingRoute,
                            myLocation, pitStop, pitStop2, pitStop3, selectedPitStopCount, myDestination,
                            myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng,
                            pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, isReturnTrip, mapView,
                            nearbyDriverMarkers, lastDriverMarkerLat, lastDriverMarkerLng, lastDriverMarkerRotation,
                            context, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom,
                            lastPassengerCameraFollowLat, lastPassengerCameraFollowLng, lastPassengerCameraFollowAtMs,
                            currentRouteSteps, lastActiveRouteFitKey, lastPassengerRouteRefreshKey,
                            lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs
                        )
                    } else {
                        // disableTripSharing takes the same arguments in the same order as
                        // enableTripSharing, so the two argument lists must change together
                        // whenever either signature does.
                        disableTripSharing(
                            trip, statusMessage, isUpdatingShareState, scope, activeTrip, tripRequested,
                            estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, isRouteEstimated, isEstimatingRoute,
                            myLocation, pitStop, pitStop2, pitStop3, selectedPitStopCount, myDestination,
                            myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng,
                            pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, isReturnTrip, mapView,
                            nearbyDriverMarkers, lastDriverMarkerLat, lastDriverMarkerLng, lastDriverMarkerRotation,
                            context, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom,
                            lastPassengerCameraFollowLat, lastPassengerCameraFollowLng, lastPassengerCameraFollowAtMs,
                            currentRouteSteps, lastActiveRouteFitKey, lastPassengerRouteRefreshKey,
                            lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs
                        )
                    }
                }
            }) { Text(if (enable) "Share" else "Stop Sharing") }
        },
        dismissButton = {
            TextButton(onClick = {
                showEnableShareDialog.value = false
                showDisableShareDialog.value = false
            }) { Text("Cancel") }
        }
    )
}

/**
 * The counterpart of disableTripSharing: on success the active trip is reloaded and the share link
 * goes to the share sheet; on failure only the status and the busy flag change.
 */
internal suspend fun enableTripSharing(
    trip: TripsApi.TripItem,
    statusMessage: MutableState<String>,
    isUpdatingShareState: MutableState<Boolean>,
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    tripRequested: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    isRouteEstimated: MutableState<Boolean>,
    isEstimatingRoute: MutableState<Boolean>,
    myLocation: MutableState<String>,
    pitStop: MutableState<String>,
    pitStop2: MutableState<String>,
    pitStop3: MutableState<String>,
    selectedPitStopCount: MutableState<Int>,
    myDestination: MutableState<String>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    isReturnTrip: MutableState<Boolean>,
    mapView: MapView,
    nearbyDriverMarkers: List<Marker>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    lastDriverMarkerRotation: MutableState<Float>,
    context: Context,
    mapCameraPrefs: SharedPreferences,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    lastPassengerCameraFollowLat: MutableDoubleState,
    lastPassengerCameraFollowLng: MutableDoubleState,
    lastPassengerCameraFollowAtMs: MutableState<Long>,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    lastActiveRouteFitKey: MutableState<String>,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>
) {
    // TripsApi.enableTripSharing returns a Result. On success the active trip is reloaded through
    // refreshActiveTripNow, with ShareEnabledHandler given the status and busy flag. That means
    // this success path never clears isUpdatingShareState itself.
    TripsApi.enableTripSharing(trip.id).onSuccess { shared ->
        refreshActiveTripNow(
            scope, activeTrip, tripRequested, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare,
            isRouteEstimated, isEstimatingRoute, myLocation, pitStop, pitStop2, pitStop3, selectedPitStopCount,
            myDestination, myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng,
            pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, isReturnTrip, mapView, nearbyDriverMarkers,
            lastDriverMarkerLat, lastDriverMarkerLng, lastDriverMarkerRotation, context, mapCameraPrefs,
            lastCameraLat, lastCameraLng, lastCameraZoom, lastPassengerCameraFollowLat, lastPassengerCameraFollowLng,
            lastPassengerCameraFollowAtMs, currentRouteSteps, lastActiveRouteFitKey, lastPassengerRouteRefreshKey,
            lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, statusMessage,
            ShareEnabledHandler(statusMessage, isUpdatingShareState)
        )
        // Only a non-blank shareUrl is offered. A null or "  " url skips the share sheet, but the
        // trip reload above still happens.
        shared.shareUrl?.takeIf { it.isNotBlank() }?.let { url ->
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity. runCatching discards any failure to start the chooser, so sharing stays
            // enabled on the server even if no sheet appears.
            runCatching {
                context.startActivity(Intent.createChooser(send, "Share trip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }.onFailure { error ->
        logPassengerScreenFailure(scope, "enable_trip_sharing", error, "trip_id=${trip.id}")
        // error.message can be null, in which case a fixed text is shown instead. The busy flag
        // must be cleared here, because on this path no handler does it.
        setStatusMessage(statusMessage, error.message ?: "Failed to enable trip sharing")
        setIsUpdatingShareState(isUpdatingShareState, false)
    }
}

/**
 * The emergency dialogs: confirm (with or without a trip), no contact, PIN required, and cancel
 * with PIN and reason.
 */
@Composable
internal fun LiveMapEmergencyDialogs(
    navController: NavController,
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    statusMessage: MutableState<String>,
    emergencyPrefs: SharedPreferences,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    showEmergencyConfirmDialog: MutableState<Boolean>,
    showEmergencyMissingContactDialog: MutableState<Boolean>,
    isActivatingEmergency: MutableState<Boolean>,
    activeEmergencyEventId: MutableState<String?>,
    activeEmergencyTrackingUntilMs: MutableState<Long>,
    showEmergencyCancelDialog: MutableState<Boolean>,
    showEmergencyPinRequiredDialog: MutableState<Boolean>,
    isCancellingEmergency: MutableState<Boolean>
) {
    // These locals are read during composition because composition locals cannot be read inside
    // click lambdas. The keyboard controller and focus manager go to cancelPassengerEmergency, and
    // the context goes to the activate and navigation actions.
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    if (showEmergencyConfirmDialog.value) {
        // withTrip chooses between two parallel sets of action classes: one set also receives
        // activeTrip, the other does not. Within each branch, Cancel and an outside tap use the
        // same class, so both close paths behave alike.
        val withTrip = activeTrip.value != null
        AlertDialog(
            onDismissRequest = if (withTrip) CloseEmergencyConfirmDialog(showEmergencyConfirmDialog)
            else CloseEmergencyConfirmDialogAction(showEmergencyConfirmDialog),
            title = { Text("Emergency") },
            text = {
                Text(
                    "This starts live emergency tracking for 45 minutes and opens WhatsApp to send the " +
                        "tracking link to your emergency contact."
                )
            },
            confirmButton = {
                if (withTrip) {
                    Button(
                        onClick = ActivateEmergencyClick(
                            scope, isActivatingEmergency, activeTrip, statusMessage, emergencyPrefs, context,
                            showEmergencyConfirmDialog, showEmergencyMissingContactDialog, myLocationLat, myLocationLng,
                            activeEmergencyEventId, activeEmergencyTrackingUntilMs
                        ),
                        colors = ButtonDefaults.buttonColors(containerColor = EmergencyRed, contentColor = WhiteText)
                    ) { ActivateButtonLabel(isActivatingEmergency) }
                } else {
                    // In the no-trip branch, the label is built as an object and drawn through its
                    // Label extension inside with(label). The trip branch calls
                    // ActivateButtonLabel directly instead.
                    val label = ActivateEmergencyButtonLabel(isActivatingEmergency)
                    Button(
                        onClick = ActivateEmergencyAction(
                            scope, isActivatingEmergency, statusMessage, emergencyPrefs, context,
                            showEmergencyConfirmDialog, showEmergencyMissingContactDialog, myLocationLat, myLocationLng,
                            activeEmergencyEventId, activeEmergencyTrackingUntilMs
                        ),
                        colors = ButtonDefaults.buttonColors(containerColor = EmergencyRed, contentColor = WhiteText)
                    ) { with(label) { Label() } }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = if (withTrip) CloseEmergencyConfirmDialog(showEmergencyConfirmDialog)
                    else CloseEmergencyConfirmDialogAction(showEmergencyConfirmDialog)
                ) { Text("Cancel") }
            }
        )
    }

    // Add Contact hands the context, navController and this dialog's flag to
    // GoToEmergencyContactProfile. Later and an outside tap both use CloseMissingContactDialog.
    if (showEmergencyMissingContactDialog.value) {
        AlertDialog(
            onDismissRequest = CloseMissingContactDialog(showEmergencyMissingContactDialog),
            title = { Text("No Emergency Contact") },
            text = { Text("Add your emergency contact's WhatsApp number in My Profile first.") },
            confirmButton = {
                Button(onClick = GoToEmergencyContactProfile(context, navController, showEmergencyMissingContactDialog)) {
                    Text("Add Contact")
                }
            },
            dismissButton = {
                TextButton(onClick = CloseMissingContactDialog(showEmergencyMissingContactDialog)) { Text("Later") }
            }
        )
    }

    // Both checkEmergencyCancelPin and cancelPassengerEmergency receive this flag. Set PIN also
    // receives the emergency id, its prefs and the tracking end time, not just the navigation
    // pieces.
    if (showEmergencyPinRequiredDialog.value) {
        AlertDialog(
            onDismissRequest = DismissEmergencyPinDialogAction(showEmergencyPinRequiredDialog),
            title = { Text("Emergency Cancel PIN Required") },
            text = { Text("Set your Emergency Cancel PIN in My Profile before cancelling emergency tracking.") },
            confirmButton = {
                Button(
                    onClick = OpenEmergencyPinSetupAction(
                        context, navController, activeEmergencyEventId, emergencyPrefs,
                        activeEmergencyTrackingUntilMs, showEmergencyPinRequiredDialog
                    )
                ) { Text("Set PIN") }
            },
            dismissButton = {
                TextButton(onClick = DismissEmergencyPinDialogAction(showEmergencyPinRequiredDialog)) { Text("Close") }
            }
        )
    }

    // isSubmitting is passed as a plain Boolean read from isCancellingEmergency, so the dialog
    // only sees a new value when this composable recomposes.
    if (showEmergencyCancelDialog.value) {
        EmergencyCancelReasonPinDialog(
            isSubmitting = isCancellingEmergency.value,
            onDismiss = { showEmergencyCancelDialog.value = false },
            onSubmit = { reason, otherDescription, pin ->
                scope.launch {
                    // The event id is read when the coroutine runs, not when the dialog was drawn.
                    // If the id has become null by then, orEmpty passes "" and the call still
                    // runs.
                    cancelPassengerEmergency(
                        keyboardController, focusManager, activeEmergencyEventId.value.orEmpty(), reason,
                        otherDescription, pin, isCancellingEmergency, emergencyPrefs, activeEmergencyEventId,
                        activeEmergencyTrackingUntilMs, showEmergencyCancelDialog, statusMessage,
                        showEmergencyPinRequiredDialog
                    )
                }
            }
        )
    }
}

/**
 * Report an issue, pay the driver and rate the trip. The rating is asked for once a payment
 * completes a trip that has no rating yet.
 */
@Composable
internal fun LiveMapTripDialogs(
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    statusMessage: MutableState<String>,
    showReportIssueDialog: MutableState<Boolean>,
    isSubmittingReportIssue: MutableState<Boolean>,
    reportIssueText: MutableState<String>,
    showPayDriverDialog: MutableState<Boolean>,
    isLoadingDriverPaymentDetails: MutableState<Boolean>,
    isMarkingDriverPaymentPaid: MutableState<Boolean>,
    driverPaymentDetails: MutableState<TripsApi.DriverPaymentDetails?>,
    driverPaymentError: MutableState<String?>,
    paidConfirmedTripIds: MutableState<Set<String>>,
    showTripRatingDialog: MutableState<Boolean>,
    isSubmittingTripRating: MutableState<Boolean>,
    ratingTripId: MutableState<String?>,
    ratedTripIds: MutableState<Set<String>>
) {
    // Read during composition for use in the report, payment and rating actions below.
    val context = LocalContext.current

    // CloseReportDialog receives only the show flag, so Cancel or an outside tap leaves the typed
    // text in reportIssueText. Reopening the dialog shows that text again. The submit button is
    // disabled while isSubmittingReportIssue is true.
    if (showReportIssueDialog.value) {
        AlertDialog(
            onDismissRequest = CloseReportDialog(showReportIssueDialog),
            title = { Text("Report an Issue") },
            text = {
                OutlinedTextField(
                    value = reportIssueText.value,
                    onValueChange = ReportIssueTextChanged(reportIssueText),
                    label = { Text("What happened?") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                Button(
                    onClick = SubmitReportClick(
                        scope, reportIssueText, statusMessage, isSubmittingReportIssue, activeTrip, context,
                        showReportIssueDialog
                    ),
                    enabled = !isSubmittingReportIssue.value
                ) { SubmitButtonLabel(isSubmittingReportIssue) }
            },
            dismissButton = { TextButton(onClick = CloseReportDialog(showReportIssueDialog)) { Text("Cancel") } }
        )
    }

    // The dialog can open before payment details arrive, and its body switches between loading,
    // error and details as those holders change.
    if (showPayDriverDialog.value) {
        AlertDialog(
            onDismissRequest = HidePayDriverDialogAction(showPayDriverDialog),
            title = { Text("Pay Driver") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Both holders are read once, so the branch choice below and the text drawn
                    // from them come from the same recomposition.
                    val details = driverPaymentDetails.value
                    val error = driverPaymentError.value
                    // Branch order sets priority: loading beats an error, and an error beats
                    // details. For example, a leftover error with fresh details shows only the
                    // error. With none of the three set, only the instruction line appears.
                    when {
                        isLoadingDriverPaymentDetails.value -> Text("Loading payment details...")
                        error != null -> Text(error, color = EmergencyRed)
                        details != null -> {
                            // The amount falls back to the trip's estimatedFare when the details
                            // carry none, and with neither available no amount line is drawn.
                            // Locale.US forces a dot decimal, so 150.5 shows as "Amount: R
                            // 150.50".
                            val amount = details.amount ?: activeTrip.value?.estimatedFare
                            amount?.let { Text(String.format(Locale.US, "Amount: R %.2f", it), fontWeight = FontWeight.Bold) }
                            // Each payment field gets its own line, and only when that field is
                            // non-null. A driver with only PayShap details therefore shows no bank
                            // lines.
                            details.payshapReference?.let { Text("PayShap reference: $it") }
                            details.payshapPhone?.let { Text("PayShap number: $it") }
                            details.bankName?.let { Text("Bank: $it") }
                            details.accountHolder?.let { Text("Account holder: $it") }
                            details.accountNumber?.let { Text("Account number: $it") }
                        }
                    }
                    // This instruction is drawn in every state, below whatever the when chose.
                    Text("Pay the driver directly, then confirm how you paid.")
                }
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cash and PayShap receive the same holders and are disabled together while
                    // isMarkingDriverPaymentPaid is true, so only one payment mark can be sent at
                    // a time from this dialog.
                    Button(
                        onClick = CashPaymentAction(
                            scope, activeTrip, isMarkingDriverPaymentPaid, paidConfirmedTripIds, driverPaymentDetails,
                            statusMessage, context, showPayDriverDialog
                        ),
                        enabled = !isMarkingDriverPaymentPaid.value
                    ) { CashButtonLabel(isMarkingDriverPaymentPaid) }
                    Button(
                        onClick = ConfirmPayShapPaymentAction(
                            scope, activeTrip, isMarkingDriverPaymentPaid, paidConfirmedTripIds, driverPaymentDetails,
                            statusMessage, context, showPayDriverDialog
                        ),
                        enabled = !isMarkingDriverPaymentPaid.value
                    ) { PayShapButtonText(isMarkingDriverPaymentPaid) }
                }
            },
            dismissButton = { TextButton(onClick = HidePayDriverDialogAction(showPayDriverDialog)) { Text("Close") } }
        )
    }

    // The effect restarts whenever the paid set changes and takes the first paid trip id not
    // already in ratedTripIds. It opens the rating only when no rating is pending. For example,
    // paid {A, B}, rated {A} and a null ratingTripId sets ratingTripId to B. ratedTripIds is not a
    // key, so a change to it alone does not rerun this effect.
    LaunchedEffect(paidConfirmedTripIds.value) {
        val unrated = paidConfirmedTripIds.value.firstOrNull { it !in ratedTripIds.value }
        if (unrated != null && ratingTripId.value == null) {
            ratingTripId.value = unrated
            showTripRatingDialog.value = true
        }
    }

    // Copied into a local so it can be smart-cast to non-null and captured by the submit lambda as
    // the id this dialog shows.
    val tripId = ratingTripId.value
    if (showTripRatingDialog.value && tripId != null) {
        // isSubmittingTripRating is set before the launch, which disables all three buttons at
        // once. submitTripRating gets the id, the chosen rating and the holders it updates.
        val onSubmit: (Int) -> Unit = { rating ->
            isSubmittingTripRating.value = true
            scope.launch {
                submitTripRating(
                    tripId, rating, isSubmittingTripRating, context, ratedTripIds, showTripRatingDialog,
                    ratingTripId, statusMessage, scope
                )
            }
        }
        // SimpleTripRatingDialogNoOp is the dismiss handler and there is no dismiss button, so the
        // dialog is closed only through the submit path.
        AlertDialog(
            onDismissRequest = SimpleTripRatingDialogNoOp,
            title = { Text("Rate Your Trip") },
            text = { Text("How was your driver?") },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // All three buttons wrap the same onSubmit. The rating number each one passes
                    // is set inside its own class.
                    Button(onClick = SimpleTripRatingSubmitGood(onSubmit), enabled = !isSubmittingTripRating.value) { Text("Good") }
                    Button(onClick = SimpleTripRatingSubmitOkay(onSubmit), enabled = !isSubmittingTripRating.value) { Text("Okay") }
                    Button(onClick = SimpleTripRatingSubmitBad(onSubmit), enabled = !isSubmittingTripRating.value) { Text("Bad") }
                }
            }
        )
    }
}

/**
 * The menu's overlays: Refer A Driver (the poster and an email referral) and Help & Support.
 */
@Composable
internal fun LiveMapMenuOverlays(
    navController: NavController,
    statusMessage: MutableState<String>,
    showReferDriverScreen: MutableState<Boolean>,
    showContactScreen: MutableState<Boolean>
) {
    // Read during composition for the email intent below.
    val context = LocalContext.current
    // This BackHandler exists only while the overlay is composed, and it only closes the overlay.
    if (showReferDriverScreen.value) {
        BackHandler { showReferDriverScreen.value = false }
        // A full-screen column with an opaque background is drawn over the map and starts below
        // the status bar.
        Column(modifier = Modifier.fillMaxSize().background(OverlayBg).statusBarsPadding()) {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showReferDriverScreen.value = false }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = WhiteText)
                }
                Text("Refer A Driver", color = WhiteText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // FillWidth scales the poster to the column width, and the scroll state lets a
                // tall poster and the button below it be reached.
                Image(
                    painter = painterResource(R.drawable.refer_driver_poster),
                    contentDescription = "Refer a driver poster",
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    "Know a good driver? Email us their name and phone number and we will invite them.",
                    color = WhiteText,
                    fontSize = 14.sp
                )
                // ACTION_SENDTO with a mailto URI targets email apps. If none is installed,
                // startActivity throws ActivityNotFoundException: a status is written and the
                // overlay closes.
                Button(onClick = {
                    val email = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$REFERRAL_EMAIL"))
                        .putExtra(Intent.EXTRA_SUBJECT, "Driver referral")
                    try {
                        context.startActivity(email)
                    } catch (_: ActivityNotFoundException) {
                        // A NoEmailAppStatusAction is built and invoked in the same expression.
                        NoEmailAppStatusAction(statusMessage)()
                        showReferDriverScreen.value = false
                    }
                }) { Text("Email a Referral") }
            }
        }
    }
    // Opening My Trips clears the overlay flag before navigating. Terms and Privacy navigate
    // without clearing it.
    if (showContactScreen.value) {
        ContactScreen(
            onBack = { showContactScreen.value = false },
            onOpenMyTrips = {
                showContactScreen.value = false
                navController.navigate("my_trips")
            },
            onOpenTerms = { navController.navigate("terms") },
            onOpenPrivacy = { navController.navigate("privacy") }
        )
    }
}

/**
 * The one-time v1.5 notice, the driver-ban safety alert and the exit dialog that Back opens.
 */
@Composable
internal fun LiveMapNoticesAndAlerts(
    navController: NavController,
    activeTrip: MutableState<TripsApi.TripItem?>,
    v15UpdatePrefs: SharedPreferences,
    showV15UpdateDialog: MutableState<Boolean>,
    driverBanSafetyAlertTripId: MutableState<String?>,
    driverBanSafetyAlertMessage: MutableState<String>,
    showExitDialog: MutableState<Boolean>
) {
    // Read during composition for the notice and exit actions below.
    val context = LocalContext.current
    val trip = activeTrip.value

    // The effect is keyed on the trip id and its alert text. When either changes and the trimmed
    // alert is non-blank, the alert is copied into the two alert holders. A null or blank alert
    // such as "  " leaves any alert already shown in place. An alert that has been cleared does
    // not come back unless one of the keys changes.
    LaunchedEffect(trip?.id, trip?.driverBanSafetyAlert) {
        val alert = trip?.driverBanSafetyAlert?.trim()
        if (trip != null && !alert.isNullOrBlank()) {
            driverBanSafetyAlertTripId.value = trip.id
            driverBanSafetyAlertMessage.value = alert
        }
    }

    // While this composable is shown, Back does not leave the screen directly; it only raises
    // showExitDialog.
    BackHandler { showExitDialog.value = true }

    // CloseV15UpdateAction receives the prefs as well as the flag, and it handles both Later and
    // an outside tap. Set PIN gets the same prefs together with the navigation pieces.
    if (showV15UpdateDialog.value) {
        AlertDialog(
            onDismissRequest = CloseV15UpdateAction(v15UpdatePrefs, showV15UpdateDialog),
            title = { Text("What's New in v1.5") },
            text = {
                Text(
                    "Emergency tracking can now only be cancelled with your Emergency Cancel PIN. " +
                        "Set your PIN in My Profile now."
                )
            },
            confirmButton = {
                Button(onClick = OpenEmergencyPinProfileAction(context, navController, v15UpdatePrefs, showV15UpdateDialog)) {
                    Text("Set PIN")
                }
            },
            dismissButton = {
                TextButton(onClick = CloseV15UpdateAction(v15UpdatePrefs, showV15UpdateDialog)) { Text("Later") }
            }
        )
    }

    // A non-null trip id is what shows the alert. OK and an outside tap both clear the id and the
    // message through ClearDriverBanAlert.
    if (driverBanSafetyAlertTripId.value != null) {
        AlertDialog(
            onDismissRequest = ClearDriverBanAlert(driverBanSafetyAlertTripId, driverBanSafetyAlertMessage),
            title = { Text("Safety Alert") },
            text = { Text(driverBanSafetyAlertMessage.value) },
            confirmButton = {
                Button(onClick = ClearDriverBanAlert(driverBanSafetyAlertTripId, driverBanSafetyAlertMessage)) { Text("OK") }
            }
        )
    }

    // context as? Activity gives null when the context is not an Activity, and ExitAppAction
    // receives that null as is.
    if (showExitDialog.value) {
        AlertDialog(
            onDismissRequest = HideExitDialogAction(showExitDialog),
            title = { Text("Exit App") },
            text = { Text("Do you want to exit Dial-A-Trip?") },
            confirmButton = { Button(onClick = ExitAppAction(context as? Activity, showExitDialog)) { Text("Exit") } },
            dismissButton = { TextButton(onClick = HideExitDialogAction(showExitDialog)) { Text("Stay") } }
        )
    }
}

/**
 * Shown while the passenger's account is suspended; support opens the Help & Support overlay.
 */
@Composable
internal fun LiveMapSuspendedAccountCard(
    isAccountSuspended: Boolean,
    showContactScreen: MutableState<Boolean>
) {
    // An account that is not suspended draws nothing.
    if (!isAccountSuspended) return
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = SuspendedCardBg)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Account Suspended", color = WhiteText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Your account is suspended. Contact support for help.", color = WhiteText, fontSize = 13.sp)
            // The lambda sets showContactScreen, the flag LiveMapMenuOverlays checks before
            // drawing Help & Support.
            TextButton(onClick = SuspendedAccountCardSupportClick { showContactScreen.value = true }) {
                Text("Contact Support", color = LogoBlue)
            }
        }
    }
}

// The signed-in passenger's profile says whether the account is suspended; false until it loads
@Composable
internal fun rememberAccountSuspended(): Boolean {
    // remember keeps the holder across recompositions. Its false default keeps the suspended card
    // hidden while the profile loads and also when the load fails.
    val suspended = remember { mutableStateOf(false) }
    // Keyed on Unit, the load runs once each time this enters composition. The ids are trimmed
    // before the lookup. getOrNull turns a failed Result into null, and the comparison == true
    // maps both null and false to false.
    LaunchedEffect(Unit) {
        suspended.value = PassengerProfileApi.getPassengerProfile(
            userId = SessionManager.userId.trim(),
            email = SessionManager.userEmail.trim()
        ).getOrNull()?.isSuspended == true
    }
    // Reading .value here subscribes the caller, so it recomposes when the load sets the flag.
    return suspended.value
}
