/*
 * Builds the passenger's live map screen: one osmdroid MapView under a top panel holding the trip
 * form, with a bottom column for offers, the trip bar and safety actions. All state lives in
 * remembered holders created here and handed by reference to helper functions and composables, so
 * a helper that writes a holder recomposes this screen. Background work runs in effects: nearby
 * drivers are polled every 10 seconds around the map centre, the active trip every 5 seconds while
 * one is requested or held, and driver offers every 4 seconds while the trip's status is
 * "requested". A map tap overlay, a lifecycle observer and the passenger location service are each
 * tied to keys, so they start and stop with the screen or the trip.
 */
package com.example.dialatrip.screens

import android.app.Activity
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavHostController
import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.NearbyDriversApi
import com.example.dialatrip.OsrmApi
import com.example.dialatrip.R
import com.example.dialatrip.TripsApi
import com.example.dialatrip.notifications.PassengerLocationService
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * The three preference file names are internal, so other files in this module can open the same
 * stores; the camera keys inside the first are read here and written by saveCurrentMapCamera.
 */
internal const val MAP_CAMERA_PREFS = "dialatrip_map_camera"
internal const val EMERGENCY_PREFS = "dialatrip_passenger_emergency"
internal const val V15_UPDATE_PREFS = "dialatrip_v15_update"

/**
 * Camera used only when the preference file has no saved value for a key; each of the three keys
 * falls back on its own.
 */
private const val DEFAULT_CAMERA_LAT = -26.2041
private const val DEFAULT_CAMERA_LNG = 28.0473
private const val DEFAULT_CAMERA_ZOOM = 12.0
/**
 * Radius in kilometres; the poll and debounce periods below are in milliseconds.
 */
private const val NEARBY_DRIVER_RADIUS_KM = 10.0
/**
 * The nearby-driver poll waits this long after each pass, successful or not.
 */
private const val NEARBY_DRIVERS_POLL_MS = 10_000L
/**
 * Step length of the trip poll's wait; with no trip and no request the loop keeps stepping without
 * refreshing.
 */
private const val ACTIVE_TRIP_POLL_MS = 5_000L
/**
 * Pause between offer fetches while the trip is in "requested".
 */
private const val DRIVER_OFFERS_POLL_MS = 4_000L
/**
 * Quiet time after typing before address suggestions are fetched.
 */
private const val SUGGESTION_DEBOUNCE_MS = 400L

internal val PanelColor = Color(0xE6081224)
internal val FieldButtonBlue = Color(0xFF1A3D8F)

/**
 * Every remember here keeps its value only while the screen stays composed; apart from the contact
 * screen flag, a recreated activity starts them all afresh.
 */
@Composable
fun LiveMapScreen(navController: NavHostController) {
    val context = LocalContext.current
    val activity = context as? Activity
    // Coroutines launched from this scope run on the main thread and are cancelled when the screen
    // leaves composition, so the MapView calls they make stay on the UI thread.
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Wrapped in remember so the preference lookup happens once, not on every recomposition.
    val mapCameraPrefs = remember { context.getSharedPreferences(MAP_CAMERA_PREFS, Context.MODE_PRIVATE) }
    val emergencyPrefs = remember {
        context.getSharedPreferences(EMERGENCY_PREFS, Context.MODE_PRIVATE).also { prefs ->
            // A saved emergency is restored only while its tracking window lies ahead
            if (prefs.getLong("passenger_active_emergency_until_ms", 0L) <= System.currentTimeMillis()) {
                // A missing end time reads as 0 and counts as expired, and both keys are removed
                // together so an id never survives without its window.
                prefs.edit().remove("passenger_active_emergency_id").remove("passenger_active_emergency_until_ms").apply()
            }
        }
    }
    val v15UpdatePrefs = remember { context.getSharedPreferences(V15_UPDATE_PREFS, Context.MODE_PRIVATE) }

    // Trip form
    val myLocation = remember { mutableStateOf("") }
    val pitStop = remember { mutableStateOf("") }
    val pitStop2 = remember { mutableStateOf("") }
    val pitStop3 = remember { mutableStateOf("") }
    val myDestination = remember { mutableStateOf("") }
    // Null means the point has no coordinate yet; the pin redraw skips a point whose latitude or
    // longitude is null.
    val myLocationLat = remember { mutableStateOf<Double?>(null) }
    val myLocationLng = remember { mutableStateOf<Double?>(null) }
    val pitStopLat = remember { mutableStateOf<Double?>(null) }
    val pitStopLng = remember { mutableStateOf<Double?>(null) }
    val pitStop2Lat = remember { mutableStateOf<Double?>(null) }
    val pitStop2Lng = remember { mutableStateOf<Double?>(null) }
    val pitStop3Lat = remember { mutableStateOf<Double?>(null) }
    val pitStop3Lng = remember { mutableStateOf<Double?>(null) }
    val destinationLat = remember { mutableStateOf<Double?>(null) }
    val destinationLng = remember { mutableStateOf<Double?>(null) }
    val selectedPitStopCount = remember { SelectedPitStopCountFactory() }
    // Open flags for the pit stop count menu and, further down, the request type menu; each is
    // passed to the open and close helpers of its button.
    val pitStopCountMenuExpanded = remember { mutableStateOf(false) }
    val selectedRequestType = remember { SelectedRequestTypeFactory() }
    val selectedPassengerCount = remember { SelectedPassengerCountFactory() }
    val requestTypeMenuExpanded = remember { mutableStateOf(false) }
    val isReturnTrip = remember { mutableStateOf(false) }
    val addressSuggestions = remember { mutableStateOf<List<AddressSuggestionItem>>(emptyList()) }
    // Which field the shared suggestion list belongs to, as one of the target keys; the debounced
    // geocode effect further down is keyed on it.
    val addressSuggestionTarget = remember { mutableStateOf<String?>(null) }
    // mapPickTarget names the field a map tap should fill; the tap overlay acts on it only while
    // isPickingOnMap is true.
    val mapPickTarget = remember { mutableStateOf<String?>(null) }
    val isPickingOnMap = remember { mutableStateOf(false) }

    // Estimate and route
    val isEstimatingRoute = remember { mutableStateOf(false) }
    val isRouteEstimated = remember { mutableStateOf(false) }
    val estimatedDistanceKm = remember { mutableDoubleStateOf(0.0) }
    val estimatedDurationMinutes = remember { mutableDoubleStateOf(0.0) }
    val estimatedFare = remember { mutableDoubleStateOf(0.0) }
    val ratePerKmUsed = remember { mutableDoubleStateOf(0.0) }
    // Steps of the current route; the trip bar's ETA is the sum of their durations.
    val currentRouteSteps = remember { mutableStateOf<List<OsrmApi.RouteStep>>(emptyList()) }
    val lastActiveRouteFitKey = remember { mutableStateOf("") }
    // Bookkeeping for route refreshes during a trip; resetEstimateState clears this key, both
    // coordinates and the timestamp together with the estimate.
    val lastPassengerRouteRefreshKey = remember { mutableStateOf("") }
    val lastPassengerRouteRefreshAtMs = remember { mutableStateOf(0L) }
    val lastPassengerRouteDriverLat = remember { mutableDoubleStateOf(0.0) }
    val lastPassengerRouteDriverLng = remember { mutableDoubleStateOf(0.0) }

    // Camera and markers
    val lastCameraLat = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat("last_lat", DEFAULT_CAMERA_LAT.toFloat()).toDouble()) }
    val lastCameraLng = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat("last_lng", DEFAULT_CAMERA_LNG.toFloat()).toDouble()) }
    val lastCameraZoom = remember { mutableDoubleStateOf(mapCameraPrefs.getFloat("last_zoom", DEFAULT_CAMERA_ZOOM.toFloat()).toDouble()) }
    // Last followed camera point and driver marker pose; they start at zero and are written by the
    // refresh helpers they are passed to.
    val lastPassengerCameraFollowLat = remember { mutableDoubleStateOf(0.0) }
    val lastPassengerCameraFollowLng = remember { mutableDoubleStateOf(0.0) }
    val lastPassengerCameraFollowAtMs = remember { mutableStateOf(0L) }
    val lastDriverMarkerLat = remember { mutableDoubleStateOf(0.0) }
    val lastDriverMarkerLng = remember { mutableDoubleStateOf(0.0) }
    val lastDriverMarkerRotation = remember { mutableStateOf(0f) }

    // Trip lifecycle and offers
    val activeTrip = remember { mutableStateOf<TripsApi.TripItem?>(null) }
    // tripRequested keeps the trip poll stepping between refreshes until the backend reports a
    // trip; see the wait loop in the trip effect.
    val tripRequested = remember { mutableStateOf(false) }
    val isRequestingTrip = remember { mutableStateOf(false) }
    // Passed to the estimate and cancel actions, and cleared by the trip effect when a held trip
    // disappears.
    val hadBackendTripInThisSession = remember { mutableStateOf(false) }
    val isCancellingTrip = remember { mutableStateOf(false) }
    val showCancelConfirmDialog = remember { mutableStateOf(false) }
    // Offers for the requested trip, replaced as a whole on each successful poll and kept in
    // sorted order.
    val driverOffers = remember { mutableStateOf<List<TripsApi.TripOfferItem>>(emptyList()) }
    // Driver profiles keyed by email, filled in by the offer poll and read by the offer card.
    val offerDriverProfiles = remember { mutableStateOf<Map<String, DriverProfileApi.DriverSafetyProfile>>(emptyMap()) }
    val selectingOfferId = remember { mutableStateOf<String?>(null) }
    // The offer card shows the entry at currentDriverOfferIndex; the offer id is kept alongside so
    // the offer poll can find the same offer again after re-sorting.
    val currentDriverOfferIndex = remember { mutableStateOf(0) }
    val currentDriverOfferId = remember { mutableStateOf<String?>(null) }

    // Driver profile panel
    val showDriverProfile = remember { mutableStateOf(false) }
    val isLoadingDriverProfile = remember { mutableStateOf(false) }
    val driverProfile = remember { mutableStateOf<DriverProfileApi.DriverSafetyProfile?>(null) }
    // A non-null URL opens the enlarged image dialog; the label travels with it.
    val expandedImageUrl = remember { mutableStateOf<String?>(null) }
    val expandedImageLabel = remember { mutableStateOf("") }

    // Sharing
    val isUpdatingShareState = remember { mutableStateOf(false) }
    val showEnableShareDialog = remember { mutableStateOf(false) }
    val showDisableShareDialog = remember { mutableStateOf(false) }

    // Emergency, restored from the prefs the activation wrote
    val showEmergencyConfirmDialog = remember { mutableStateOf(false) }
    val showEmergencyMissingContactDialog = remember { mutableStateOf(false) }
    val isActivatingEmergency = remember { mutableStateOf(false) }
    // Read after the expiry cleanup inside the emergencyPrefs initialiser, because remember blocks
    // run in order; an expired emergency therefore starts here as null and 0.
    val activeEmergencyEventId = remember { mutableStateOf(emergencyPrefs.getString("passenger_active_emergency_id", null)) }
    val activeEmergencyTrackingUntilMs = remember { mutableStateOf(emergencyPrefs.getLong("passenger_active_emergency_until_ms", 0L)) }
    val showEmergencyCancelDialog = remember { mutableStateOf(false) }
    val showEmergencyPinRequiredDialog = remember { mutableStateOf(false) }
    val isCancellingEmergency = remember { mutableStateOf(false) }

    // Report, payment and rating
    val showReportIssueDialog = remember { mutableStateOf(false) }
    val isSubmittingReportIssue = remember { mutableStateOf(false) }
    val reportIssueText = remember { mutableStateOf("") }
    val showPayDriverDialog = remember { mutableStateOf(false) }
    val isLoadingDriverPaymentDetails = remember { mutableStateOf(false) }
    val isMarkingDriverPaymentPaid = remember { mutableStateOf(false) }
    val driverPaymentDetails = remember { mutableStateOf<TripsApi.DriverPaymentDetails?>(null) }
    val driverPaymentError = remember { mutableStateOf<String?>(null) }
    // Trip ids already marked paid or rated in this session, held as sets so a repeated id is
    // stored once.
    val paidConfirmedTripIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showTripRatingDialog = remember { mutableStateOf(false) }
    val isSubmittingTripRating = remember { mutableStateOf(false) }
    val ratingTripId = remember { mutableStateOf<String?>(null) }
    val ratedTripIds = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Menu, overlays and alerts
    val menuExpanded = remember { mutableStateOf(false) }
    val showReferDriverScreen = remember { mutableStateOf(false) }
    // rememberSaveable, unlike the other flags, lets the contact screen survive activity
    // recreation.
    val showContactScreen = rememberSaveable { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    // The update notice shows on every start until V15_UPDATE_SEEN_KEY is stored as true in its
    // preference file.
    val showV15UpdateDialog = remember { mutableStateOf(!v15UpdatePrefs.getBoolean(V15_UPDATE_SEEN_KEY, false)) }
    val driverBanSafetyAlertTripId = remember { mutableStateOf<String?>(null) }
    val driverBanSafetyAlertMessage = remember { mutableStateOf("") }
    // Single feedback line under the form; each helper overwrites it, so only the latest message
    // is visible.
    val statusMessage = remember { mutableStateOf("") }

    // A plain list, not state, so changing it recomposes nothing. The nearby-driver poll refills
    // it in place and clearMapPins re-adds its markers, so both must see this same instance.
    val nearbyDriverMarkers = remember { mutableListOf<Marker>() }
    // Created once per screen with the saved camera; the same instance is returned by the
    // AndroidView factory and captured by every effect and helper.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(lastCameraZoom.doubleValue)
            controller.setCenter(GeoPoint(lastCameraLat.doubleValue, lastCameraLng.doubleValue))
        }
    }

    // Runs loadLiveLocation if at least one requested permission was granted; when all are denied
    // nothing changes and no message is shown.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) {
            loadLiveLocation(
                context, mapView, mapCameraPrefs, myLocation, myLocationLat, myLocationLng, isRouteEstimated,
                estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                lastPassengerRouteRefreshAtMs, lastCameraLat, lastCameraLng, lastCameraZoom, nearbyDriverMarkers,
                pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat,
                destinationLng, statusMessage
            )
        }
    }

    // Computed each composition
    val trip = activeTrip.value
    // Normalised so the comparisons with "requested" below ignore case and surrounding spaces,
    // e.g. " Requested" becomes "requested".
    val tripStatus = trip?.status?.trim()?.lowercase()
    // getOrNull gives null for an index past the end, which hides the offer card instead of
    // throwing.
    val currentOffer = driverOffers.value.getOrNull(currentDriverOfferIndex.value)
    val sharingEnabled = trip?.shareEnabled == true
    // The top bar widens its bottom padding for the safety tab when this is true.
    val showSafetyTab = trip != null
    val isAccountSuspended = rememberAccountSuspended()
    // The whole form, trailing buttons included, is disabled once a trip is held.
    val formEnabled = trip == null

    // Local wrapper so the polling loop can call refreshActiveTripNow with one argument;
    // onTripLoaded receives whatever trip value that helper hands it.
    suspend fun refreshTrip(onTripLoaded: (TripsApi.TripItem?) -> Unit) = refreshActiveTripNow(
        scope, activeTrip, tripRequested, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare,
        isRouteEstimated, isEstimatingRoute, myLocation, pitStop, pitStop2, pitStop3, selectedPitStopCount,
        myDestination, myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng,
        pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, isReturnTrip, mapView, nearbyDriverMarkers,
        lastDriverMarkerLat, lastDriverMarkerLng, lastDriverMarkerRotation, context, mapCameraPrefs,
        lastCameraLat, lastCameraLng, lastCameraZoom, lastPassengerCameraFollowLat, lastPassengerCameraFollowLng,
        lastPassengerCameraFollowAtMs, currentRouteSteps, lastActiveRouteFitKey, lastPassengerRouteRefreshKey,
        lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, statusMessage,
        onTripLoaded
    )

    // Keyed on the MapView, which remember keeps for the whole screen, so this is set up once and
    // disposed only when the screen leaves composition.
    DisposableEffect(mapView) {
        LiveMapCameraDisposable(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
    }

    // Forwards resume and pause to the MapView, whose onResume and onPause osmdroid expects the
    // host to call; the observer is removed on dispose so the lifecycle no longer holds the view.
    DisposableEffect(lifecycleOwner, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(mapView) {
        // Tap handler for picking a point on the map; it is inserted at index 0 of the overlay
        // list and removed again on dispose.
        val tapOverlay = MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                val target = mapPickTarget.value
                // Returning false when not picking leaves the tap for other overlays.
                if (!isPickingOnMap.value || target == null) return false
                // Chooses the field states by target key, the same way applyAddressSuggestion
                // does.
                val (text, lat, lng) = when (target) {
                    "pit_stop" -> Triple(pitStop, pitStopLat, pitStopLng)
                    "pit_stop_2" -> Triple(pitStop2, pitStop2Lat, pitStop2Lng)
                    "pit_stop_3" -> Triple(pitStop3, pitStop3Lat, pitStop3Lng)
                    else -> Triple(myDestination, destinationLat, destinationLng)
                }
                // Coordinates are stored at once, before the lookup, so the field's suggestions
                // hide immediately; the text follows when the address lookup returns.
                lat.value = p.latitude
                lng.value = p.longitude
                // scope belongs to the composition, so a pending lookup is cancelled with the
                // screen.
                scope.launch {
                    // The lookup runs on the IO dispatcher; the assignment and everything after it
                    // run back on the main thread, where the MapView may be touched.
                    text.value = withContext(Dispatchers.IO) { PickedAddressLookup(context, p.latitude, p.longitude)(this) }
                    resetEstimateState(
                        isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, mapView
                    )
                    // Reset first, then redraw, so the route line is gone and the pins show the
                    // new coordinate.
                    redrawRouteInputPins(
                        mapView, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat, pitStopLng,
                        pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng
                    )
                    isPickingOnMap.value = false
                    mapPickTarget.value = null
                    // target was captured before launching, so the message still names the field
                    // after mapPickTarget is cleared.
                    statusMessage.value = "${routeFieldLabel(target)} set"
                }
                // true consumes the tap so no other overlay acts on it.
                return true
            }

            // Long presses are never consumed.
            override fun longPressHelper(p: GeoPoint): Boolean = false
        })
        mapView.overlays.add(0, tapOverlay)
        onDispose { mapView.overlays.remove(tapOverlay) }
    }

    // Keyed on the MapView, so the loop runs for the life of the screen; each pass queries around
    // the current map centre, so panning changes which drivers show from the next pass on.
    LaunchedEffect(mapView) {
        while (true) {
            val center = mapView.mapCenter
            val nearbyDrivers = NearbyDriversApi.getNearbyAvailableDrivers(center.latitude, center.longitude, NEARBY_DRIVER_RADIUS_KM)
            // Stops here if the effect was cancelled during the network call, so a disposed screen
            // never has its map changed.
            ensureActive()
            // On failure nothing is touched and the previous markers stay until a later poll
            // succeeds.
            nearbyDrivers.onSuccess { drivers ->
                mapView.overlays.removeAll(nearbyDriverMarkers.toSet())
                nearbyDriverMarkers.clear()
                // mapTo refills the same list instance that clearMapPins reads.
                drivers.mapTo(nearbyDriverMarkers) { driver ->
                    Marker(mapView).apply {
                        position = GeoPoint(driver.lat, driver.lng)
                        // Car icons are centred on the driver position, unlike route pins, which
                        // stand on their tip.
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_car_map)
                        title = driver.fullName.compactPersonName("Available driver")
                    }
                }
                mapView.overlays.addAll(nearbyDriverMarkers)
                MapInvalidator(mapView)
            }
            // The delay comes after the work, so the first query runs as soon as the map is
            // composed.
            delay(NEARBY_DRIVERS_POLL_MS)
        }
    }

    // Trip poll, started once for the screen: it refreshes, reacts to the result, then waits in
    // 5-second steps. While nothing is requested and no trip is held the wait repeats without
    // refreshing, so an idle screen stops polling after its first check. Example: a request sets
    // tripRequested, the wait ends within 5 s and refreshes resume; when the trip later ends and
    // both flags clear, the loop goes back to waiting.
    LaunchedEffect(Unit) {
        while (true) {
            // The trip held before this refresh, compared below with the new result to spot a trip
            // that has gone.
            val heldTrip = activeTrip.value
            refreshTrip {
                // The held trip ended elsewhere (completed, or cancelled on the driver's side): reset as after a cancel
                if (it == null && heldTrip != null && tripRequested.value) {
                    // All three conditions are needed: a null result with no held trip, or without
                    // the request flag, is the idle case and leaves the form alone.
                    resetMapFormFully(
                        mapView, activeTrip, lastActiveRouteFitKey, lastPassengerRouteRefreshKey,
                        lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs,
                        lastPassengerCameraFollowLat, lastPassengerCameraFollowLng, lastPassengerCameraFollowAtMs,
                        lastDriverMarkerLat, lastDriverMarkerLng, lastDriverMarkerRotation, tripRequested,
                        isRequestingTrip, isCancellingTrip, isEstimatingRoute, isRouteEstimated, showCancelConfirmDialog,
                        showEnableShareDialog, showDisableShareDialog, isUpdatingShareState, isPickingOnMap,
                        showDriverProfile, driverProfile, myLocation, pitStop, pitStop2, pitStop3, myDestination,
                        myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat,
                        pitStop3Lng, destinationLat, destinationLng, isReturnTrip, selectedRequestType,
                        selectedPassengerCount, requestTypeMenuExpanded, selectedPitStopCount, pitStopCountMenuExpanded,
                        driverOffers, offerDriverProfiles, selectingOfferId, currentDriverOfferIndex,
                        currentDriverOfferId, addressSuggestions, addressSuggestionTarget, mapPickTarget,
                        estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, statusMessage,
                        nearbyDriverMarkers, lastCameraLat, lastCameraLng, lastCameraZoom
                    )
                    // Cleared in addition to the full reset, which is not given this flag.
                    hadBackendTripInThisSession.value = false
                    statusMessage.value = "Trip ended"
                }
                // Clears the request flag only when no request is in flight, so a poll that finds
                // nothing while a trip is still being created does not end the polling.
                if (it == null && !isRequestingTrip.value) tripRequested.value = false
            }
            // do-while, so at least one full delay follows every refresh.
            do {
                delay(ACTIVE_TRIP_POLL_MS)
            } while (!tripRequested.value && activeTrip.value == null)
        }
    }

    // Restarts whenever the trip id or its status changes and exits at once unless the trip is in
    // "requested"; that restart cancels the loop, so offers stop being polled as soon as the
    // status moves on.
    LaunchedEffect(trip?.id, tripStatus) {
        val tripId = trip?.id ?: return@LaunchedEffect
        if (tripStatus != "requested") return@LaunchedEffect
        while (true) {
            // A failed fetch leaves the current offers and index as they were until the next poll.
            TripsApi.getTripOffers(tripId).onSuccess { offers ->
                val sorted = offers.sortedWith(ThenByOfferIdComparator(OfferedAtComparator()))
                driverOffers.value = sorted
                // Keeps showing the same offer after re-sorting. Example: viewing index 2 (offer
                // C) of three, C disappears and two remain: keptIndex is -1, so the old index is
                // clamped to 0..1 and becomes 1. With no offers the upper bound is coerced from -1
                // to 0, the index becomes 0 and the id null.
                val keptIndex = sorted.indexOfFirst { it.offerId == currentDriverOfferId.value }
                currentDriverOfferIndex.value = if (keptIndex >= 0) keptIndex else currentDriverOfferIndex.value.coerceIn(0, (sorted.size - 1).coerceAtLeast(0))
                currentDriverOfferId.value = sorted.getOrNull(currentDriverOfferIndex.value)?.offerId
                // Profiles are fetched one by one for each distinct non-blank email not yet
                // cached; a failed fetch is not cached, so it is tried again on the next poll.
                for (email in sorted.mapNotNull { it.driverEmail?.takeIf(String::isNotBlank) }.distinct()) {
                    if (email in offerDriverProfiles.value) continue
                    // getOrNull drops failures, so a missing profile leaves the card without one.
                    DriverProfileApi.getDriverSafetyProfile(email).getOrNull()?.let {
                        offerDriverProfiles.value = offerDriverProfiles.value + (email to it)
                    }
                }
            }
            // Every pass waits 4 seconds, whether or not the fetch succeeded.
            delay(DRIVER_OFFERS_POLL_MS)
        }
    }

    // Runs when the assigned driver's email changes; with a blank email, or when driverProfile
    // already holds a value, the loader is skipped.
    LaunchedEffect(trip?.driverEmail) {
        val email = trip?.driverEmail
        if (email.isNullOrBlank() || driverProfile.value != null) return@LaunchedEffect
        // isLoadingDriverProfile is set before handing over to the loader, which is given the flag
        // along with the scope and status states.
        isLoadingDriverProfile.value = true
        liveMapScreenLoadDriverProfile(email, driverProfile, statusMessage, scope, isLoadingDriverProfile)
    }

    // Trip location while a trip is active, emergency tracking while an emergency is
    val trackedTripId = trip?.id
    // Reruns whenever the trip id, the emergency id or the emergency end time changes and calls
    // start again with the new values; the service is stopped only when neither a trip nor an
    // emergency exists. Either id may be null while the other is set, e.g. an emergency with no
    // trip.
    LaunchedEffect(trackedTripId, activeEmergencyEventId.value, activeEmergencyTrackingUntilMs.value) {
        val emergencyId = activeEmergencyEventId.value
        if (trackedTripId != null || emergencyId != null) {
            PassengerLocationService.start(context, trackedTripId, emergencyId, activeEmergencyTrackingUntilMs.value)
        } else {
            PassengerLocationService.stop(context)
        }
    }

    val suggestionTarget = addressSuggestionTarget.value
    // The text typed in the field that owns the suggestions; with no owner it is "", which the
    // effect below treats as too short.
    val suggestionQuery = when (suggestionTarget) {
        "pickup" -> myLocation.value
        "pit_stop" -> pitStop.value
        "pit_stop_2" -> pitStop2.value
        "pit_stop_3" -> pitStop3.value
        "destination" -> myDestination.value
        else -> ""
    }
    // Debounced geocoding: each keystroke changes suggestionQuery, which cancels this effect
    // mid-delay and starts it again, so geocodeSuggestions runs only after 400 ms without typing.
    LaunchedEffect(suggestionTarget, suggestionQuery) {
        // Cleared first so results for older text never show beside newer text.
        addressSuggestions.value = emptyList()
        // Queries under three characters after trimming, e.g. "ab " (two), skip the lookup and
        // leave the list empty.
        if (suggestionQuery.trim().length < 3) return@LaunchedEffect
        delay(SUGGESTION_DEBOUNCE_MS)
        // The geocoder call runs on the IO dispatcher, off the main thread.
        addressSuggestions.value = withContext(Dispatchers.IO) { geocodeSuggestions(context, suggestionQuery) }
    }
    // Gives the list only to the owning field and only while that field has no latitude; choosing
    // a suggestion sets the latitude and so hides the list.
    fun suggestionsFor(target: String, lat: Double?): List<AddressSuggestionItem> =
        if (suggestionTarget == target && lat == null) addressSuggestions.value else emptyList()

    // The map fills the Box first; the top panel, the bottom column and the dialogs are drawn over
    // it in the order they appear.
    Box(modifier = Modifier.fillMaxSize()) {
        // The factory returns the remembered MapView, so recomposition never builds a second map.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())

        // The top panel holds the menu, the form and, while a trip exists, the safety tab.
        LiveMapTopBar(
            showSafetyTab = showSafetyTab,
            menu = {
                Box {
                    IconButton(onClick = { menuExpanded.value = true }) {
                        Icon(Icons.Filled.Menu, contentDescription = "Menu", tint = WhiteText)
                    }
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = { menuExpanded.value = false },
                        containerColor = Color(0xFF081224)
                    ) {
                        PassengerMenuContent(
                            navController, mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom,
                            menuExpanded, showReferDriverScreen, context, showContactScreen
                        )
                    }
                }
            },
            safetyTab = {
                LiveMapSafetyButtons(
                    scope, statusMessage, activeEmergencyEventId, showEmergencyConfirmDialog, showEmergencyCancelDialog,
                    showEmergencyPinRequiredDialog, showReportIssueDialog
                )
            }
        ) {
            // Pickup uses the Search action, which hides the keyboard and runs findPickup in a
            // coroutine; typed text goes through PickupTextChange.
            LiveMapAddressField(
                label = "Pickup",
                value = myLocation.value,
                enabled = formEnabled,
                onValueChange = PickupTextChange(
                    myLocation, myLocationLat, myLocationLng, addressSuggestionTarget, isRouteEstimated,
                    estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                    lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                    lastPassengerRouteRefreshAtMs, mapView
                ),
                imeAction = ImeAction.Search,
                onImeAction = {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    scope.launch {
                        findPickup(
                            mapView, statusMessage, context, myLocation, myLocationLat, myLocationLng, isRouteEstimated,
                            estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                            lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                            lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, pitStopLat, pitStopLng, pitStop2Lat,
                            pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng
                        )
                    }
                },
                trailingButton = { LiveMapPickupButton(
                    keyboardController, focusManager, scope, context, permissionLauncher, mapView, statusMessage,
                    myLocation, myLocationLat, myLocationLng, isRouteEstimated, estimatedDistanceKm,
                    estimatedDurationMinutes, estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey,
                    lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs,
                    nearbyDriverMarkers, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng,
                    destinationLat, destinationLng, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom
                ).invoke() },
                suggestions = suggestionsFor("pickup", myLocationLat.value),
                onSuggestion = PickupSuggestionSelected(
                    keyboardController, focusManager, mapView, mapCameraPrefs, myLocation, myLocationLat,
                    myLocationLng, pitStop, pitStopLat, pitStopLng, pitStop2, pitStop2Lat, pitStop2Lng, pitStop3,
                    pitStop3Lat, pitStop3Lng, myDestination, destinationLat, destinationLng, addressSuggestions,
                    addressSuggestionTarget, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                    estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                    lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, lastCameraLat,
                    lastCameraLng, lastCameraZoom, statusMessage
                )
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box {
                    // The button label is the option whose count equals the selected count.
                    OutlinedButton(onClick = OpenPitStopCountMenu(pitStopCountMenuExpanded), enabled = formEnabled) {
                        Text(PitStopCountOptions.first { it.count == selectedPitStopCount.value }.label, fontSize = 11.sp)
                    }
                    DropdownMenu(
                        expanded = pitStopCountMenuExpanded.value,
                        onDismissRequest = ClosePitStopCountMenu(pitStopCountMenuExpanded)
                    ) {
                        // The menu content is built by a helper and invoked with the
                        // DropdownMenu's column scope as receiver.
                        PitStopCountMenuContent(
                            pitStopCountMenuExpanded, selectedPitStopCount, pitStop3, pitStop3Lat, pitStop3Lng,
                            pitStop2, pitStop2Lat, pitStop2Lng, pitStop, pitStopLat, pitStopLng, isRouteEstimated,
                            estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                            lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                            lastPassengerRouteRefreshAtMs, mapView, statusMessage
                        )(this)
                    }
                }
                Box {
                    OutlinedButton(onClick = RequestTypeMenuOpen(requestTypeMenuExpanded), enabled = formEnabled) {
                        // An option matches when its type equals the selection and it has either
                        // no passenger count or the selected one; with no match the raw type
                        // string is shown.
                        Text(
                            PassengerRequestOptions.firstOrNull {
                                it.requestType == selectedRequestType.value &&
                                    (it.passengerCount == null || it.passengerCount == selectedPassengerCount.value)
                            }?.compactLabel ?: selectedRequestType.value,
                            fontSize = 11.sp
                        )
                    }
                    DropdownMenu(
                        expanded = requestTypeMenuExpanded.value,
                        onDismissRequest = RequestTypeMenuClose(requestTypeMenuExpanded)
                    ) {
                        // One menu item per entry in PassengerRequestOptions, in list order.
                        for (option in PassengerRequestOptions) {
                            DropdownMenuItem(
                                text = { PassengerRequestOptionLabel(option).invoke() },
                                onClick = PassengerRequestOptionSelected(
                                    option, requestTypeMenuExpanded, selectedRequestType, selectedPassengerCount,
                                    isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare,
                                    ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                                    lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, mapView, statusMessage
                                )
                            )
                        }
                    }
                }
                // The switch's new value is not used: the toggle is called with no argument, and
                // the checked state comes from isReturnTrip.
                val returnTripToggle = ReturnTripToggle(
                    isReturnTrip, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare,
                    ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                    lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, mapView, statusMessage
                )
                Text("Return", color = WhiteText, fontSize = 11.sp)
                Switch(checked = isReturnTrip.value, onCheckedChange = { returnTripToggle() }, enabled = formEnabled)
            }

            // Pit stop fields are composed only up to the selected count, so with count 1 only Pit
            // Stop 1 shows; nothing in this block clears the hidden fields.
            if (selectedPitStopCount.value >= 1) {
                LiveMapAddressField(
                    label = "Pit Stop 1",
                    value = pitStop.value,
                    enabled = formEnabled,
                    onValueChange = LiveMapPitStopTextChange(
                        pitStop, pitStopLat, pitStopLng, addressSuggestionTarget, isRouteEstimated,
                        estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, mapView
                    ),
                    imeAction = ImeAction.Done,
                    onImeAction = PitStopKeyboardAction(
                        keyboardController, focusManager, scope, mapView, pitStop, pitStopLat, pitStopLng,
                        isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStop2Lat,
                        pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, statusMessage, context
                    ),
                    trailingButton = { LiveMapPitStopButton(
                        pitStop, pitStopLat, keyboardController, focusManager, scope, mapView, statusMessage, context,
                        pitStopLng, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare,
                        ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat,
                        myLocationLng, pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat,
                        destinationLng, mapPickTarget, isPickingOnMap
                    ).invoke() },
                    suggestions = suggestionsFor("pit_stop", pitStopLat.value),
                    onSuggestion = PitStopSuggestionSelected(
                        keyboardController, focusManager, mapView, mapCameraPrefs, myLocation, myLocationLat,
                        myLocationLng, pitStop, pitStopLat, pitStopLng, pitStop2, pitStop2Lat, pitStop2Lng, pitStop3,
                        pitStop3Lat, pitStop3Lng, myDestination, destinationLat, destinationLng, addressSuggestions,
                        addressSuggestionTarget, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                        estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, lastCameraLat,
                        lastCameraLng, lastCameraZoom, statusMessage
                    )
                )
            }

            // Same wiring as Pit Stop 1, with its own text, coordinates and the suggestion target
            // pit_stop_2.
            if (selectedPitStopCount.value >= 2) {
                LiveMapAddressField(
                    label = "Pit Stop 2",
                    value = pitStop2.value,
                    enabled = formEnabled,
                    onValueChange = PitStop2TextChange(
                        pitStop2, pitStop2Lat, pitStop2Lng, addressSuggestionTarget, isRouteEstimated,
                        estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, mapView
                    ),
                    imeAction = ImeAction.Done,
                    onImeAction = PitStop2DoneAction(
                        keyboardController, focusManager, scope, mapView, pitStop2, pitStop2Lat, pitStop2Lng,
                        isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat,
                        pitStopLng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, statusMessage, context
                    ),
                    trailingButton = { PitStop2Button(
                        pitStop2, pitStop2Lat, keyboardController, focusManager, scope, mapView, statusMessage,
                        context, pitStop2Lng, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                        estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat,
                        myLocationLng, pitStopLat, pitStopLng, pitStop3Lat, pitStop3Lng, destinationLat,
                        destinationLng, mapPickTarget, isPickingOnMap
                    ).invoke() },
                    suggestions = suggestionsFor("pit_stop_2", pitStop2Lat.value),
                    onSuggestion = PitStop2SuggestionClick(
                        keyboardController, focusManager, mapView, mapCameraPrefs, myLocation, myLocationLat,
                        myLocationLng, pitStop, pitStopLat, pitStopLng, pitStop2, pitStop2Lat, pitStop2Lng, pitStop3,
                        pitStop3Lat, pitStop3Lng, myDestination, destinationLat, destinationLng, addressSuggestions,
                        addressSuggestionTarget, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                        estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, lastCameraLat,
                        lastCameraLng, lastCameraZoom, statusMessage
                    )
                )
            }

            if (selectedPitStopCount.value >= 3) {
                LiveMapAddressField(
                    label = "Pit Stop 3",
                    value = pitStop3.value,
                    enabled = formEnabled,
                    onValueChange = PitStop3TextChange(
                        pitStop3, pitStop3Lat, pitStop3Lng, addressSuggestionTarget, isRouteEstimated,
                        estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, mapView
                    ),
                    imeAction = ImeAction.Done,
                    onImeAction = PitStop3KeyboardAction(
                        keyboardController, focusManager, scope, mapView, pitStop3, pitStop3Lat, pitStop3Lng,
                        isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat,
                        pitStopLng, pitStop2Lat, pitStop2Lng, destinationLat, destinationLng, statusMessage, context
                    ),
                    trailingButton = { PitStop3FilledIconButton(
                        keyboardController, focusManager, scope, mapView, statusMessage, context, pitStop3,
                        pitStop3Lat, pitStop3Lng, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                        estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat,
                        myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, destinationLat,
                        destinationLng, mapPickTarget, isPickingOnMap
                    ).invoke() },
                    suggestions = suggestionsFor("pit_stop_3", pitStop3Lat.value),
                    onSuggestion = PitStop3SuggestionSelected(
                        keyboardController, focusManager, mapView, mapCameraPrefs, myLocation, myLocationLat,
                        myLocationLng, pitStop, pitStopLat, pitStopLng, pitStop2, pitStop2Lat, pitStop2Lng, pitStop3,
                        pitStop3Lat, pitStop3Lng, myDestination, destinationLat, destinationLng, addressSuggestions,
                        addressSuggestionTarget, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                        estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, lastCameraLat,
                        lastCameraLng, lastCameraZoom, statusMessage
                    )
                )
            }

            // Destination is always shown, and like pickup it uses the Search action.
            LiveMapAddressField(
                label = "Destination",
                value = myDestination.value,
                enabled = formEnabled,
                onValueChange = DestinationTextChange(
                    myDestination, destinationLat, destinationLng, addressSuggestionTarget, isRouteEstimated,
                    estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
                    lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                    lastPassengerRouteRefreshAtMs, mapView
                ),
                imeAction = ImeAction.Search,
                onImeAction = {
                    DestinationSearchClick(
                        keyboardController, focusManager, true, scope, mapView, statusMessage, context,
                        myDestination, destinationLat, destinationLng, isRouteEstimated, estimatedDistanceKm,
                        estimatedDurationMinutes, estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey,
                        lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs,
                        nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat,
                        pitStop2Lng, pitStop3Lat, pitStop3Lng, mapPickTarget, isPickingOnMap
                    )()
                },
                trailingButton = { DestinationFilledButton(
                    myDestination, destinationLat, keyboardController, focusManager, scope, mapView, statusMessage,
                    context, destinationLng, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                    estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                    lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat,
                    myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng,
                    mapPickTarget, isPickingOnMap
                ).invoke() },
                suggestions = suggestionsFor("destination", destinationLat.value),
                onSuggestion = DestinationSuggestionSelected(
                    keyboardController, focusManager, mapView, mapCameraPrefs, myLocation, myLocationLat,
                    myLocationLng, pitStop, pitStopLat, pitStopLng, pitStop2, pitStop2Lat, pitStop2Lng, pitStop3,
                    pitStop3Lat, pitStop3Lng, myDestination, destinationLat, destinationLng, addressSuggestions,
                    addressSuggestionTarget, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes,
                    estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                    lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, lastCameraLat,
                    lastCameraLng, lastCameraZoom, statusMessage
                )
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Shows the estimate only when one exists; Locale.US fixes the dot as decimal
                // separator. Example: 12.34 km, 23.6 min and 150.5 format as "12.3 km • 24 min •
                // R150.50".
                Text(
                    text = if (isRouteEstimated.value) {
                        String.format(
                            Locale.US, "%.1f km • %.0f min • R%.2f",
                            estimatedDistanceKm.doubleValue, estimatedDurationMinutes.doubleValue, estimatedFare.doubleValue
                        )
                    } else {
                        ""
                    },
                    color = WhiteText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // One button serves every stage: its label comes from LiveMapButtonLabel, built
                // from the estimating, requesting, requested and estimated flags, and its click
                // from LiveMapEstimateAction.
                val buttonLabel = LiveMapButtonLabel(isEstimatingRoute, isRequestingTrip, tripRequested, isRouteEstimated)
                Button(
                    onClick = LiveMapEstimateAction(
                        keyboardController, focusManager, scope, isRouteEstimated, myLocation, statusMessage,
                        myDestination, isEstimatingRoute, myLocationLat, myLocationLng, pitStopLat, pitStopLng,
                        pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, context,
                        selectedPitStopCount, pitStop, pitStop2, pitStop3, isReturnTrip, estimatedDistanceKm,
                        estimatedDurationMinutes, selectedRequestType, selectedPassengerCount, ratePerKmUsed,
                        estimatedFare, mapView, nearbyDriverMarkers, isRequestingTrip, tripRequested, activeTrip,
                        hadBackendTripInThisSession, lastDriverMarkerLat, lastDriverMarkerLng,
                        lastDriverMarkerRotation, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom,
                        lastPassengerCameraFollowLat, lastPassengerCameraFollowLng, lastPassengerCameraFollowAtMs,
                        currentRouteSteps, lastActiveRouteFitKey, lastPassengerRouteRefreshKey,
                        lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs
                    ),
                    colors = ButtonDefaults.buttonColors(containerColor = LogoBlue, contentColor = WhiteText)
                ) {
                    with(buttonLabel) { invoke() }
                }
            }

            // A blank message takes no space.
            if (statusMessage.value.isNotBlank()) {
                Text(statusMessage.value, color = WhiteText.copy(alpha = 0.85f), fontSize = 11.sp)
            }
        }

        // Bottom column, listed top to bottom with 8 dp gaps: suspension card, safety buttons,
        // profile panel, offer card, trip bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            LiveMapSuspendedAccountCard(isAccountSuspended, showContactScreen)
            // With no trip the safety buttons sit here; with a trip they move into the top bar's
            // tab.
            if (trip == null) {
                LiveMapSafetyButtons(
                    scope, statusMessage, activeEmergencyEventId, showEmergencyConfirmDialog, showEmergencyCancelDialog,
                    showEmergencyPinRequiredDialog, showReportIssueDialog
                )
            }

            if (showDriverProfile.value) {
                // Shown while showDriverProfile is set; the two photo callbacks are given
                // expandedImageUrl and its label, which drive the image dialog further down.
                LiveMapDriverProfilePanel(
                    profile = driverProfile.value,
                    isLoading = isLoadingDriverProfile.value,
                    onClose = LiveMapCloseDriverProfile(showDriverProfile),
                    onProfilePhoto = LiveMapExpandProfilePhoto(driverProfile.value, expandedImageUrl, expandedImageLabel),
                    onVehiclePhoto = LiveMapExpandVehiclePhoto(driverProfile.value, expandedImageUrl, expandedImageLabel)
                )
            }

            // The card needs a trip still in "requested" and a valid index; position is 1-based,
            // so index 0 of 3 reads as 1 of 3.
            if (trip != null && tripStatus == "requested" && currentOffer != null) {
                // Both helpers receive the index, the offer list and the id, the same trio the
                // offer poll keeps in step.
                val showNextOffer = NextDriverOfferAction(currentDriverOfferIndex, driverOffers, currentDriverOfferId)
                val showPreviousOffer = PreviousDriverOfferAction(currentDriverOfferIndex, driverOffers, currentDriverOfferId)
                LiveMapOfferCard(
                    offer = currentOffer,
                    position = currentDriverOfferIndex.value + 1,
                    offerCount = driverOffers.value.size,
                    profile = currentOffer.driverEmail?.let { offerDriverProfiles.value[it] },
                    isSelecting = selectingOfferId.value == currentOffer.offerId,
                    onPrevious = showPreviousOffer,
                    onNext = showNextOffer,
                    onChoose = SelectOfferAction(
                        currentOffer, scope, selectingOfferId, statusMessage, trip, currentDriverOfferIndex,
                        currentDriverOfferId, driverOffers, activeTrip, tripRequested, estimatedDistanceKm,
                        estimatedDurationMinutes, estimatedFare, isRouteEstimated, isEstimatingRoute, myLocation,
                        pitStop, pitStop2, pitStop3, selectedPitStopCount, myDestination, myLocationLat,
                        myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng,
                        destinationLat, destinationLng, isReturnTrip, mapView, nearbyDriverMarkers,
                        lastDriverMarkerLat, lastDriverMarkerLng, lastDriverMarkerRotation, context, mapCameraPrefs,
                        lastCameraLat, lastCameraLng, lastCameraZoom, lastPassengerCameraFollowLat,
                        lastPassengerCameraFollowLng, lastPassengerCameraFollowAtMs, currentRouteSteps,
                        lastActiveRouteFitKey, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs
                    )
                )
            }

            if (trip != null) {
                // ETA in whole minutes, rounded up: 125 seconds of steps gives ceil(2.08) = 3;
                // with no steps or a zero total the bar gets null.
                val etaSeconds = currentRouteSteps.value.sumOf { it.durationSeconds }
                LiveMapTripBar(
                    trip = trip,
                    etaMinutes = if (etaSeconds > 0) ceil(etaSeconds / 60.0).toInt() else null,
                    onDriverClick = DriverProfileClickAction(
                        trip, scope, statusMessage, showDriverProfile, driverProfile, isLoadingDriverProfile
                    ),
                    onCancel = CancelTripClick(
                        scope, activeTrip, showCancelConfirmDialog, isCancellingTrip, mapView, lastActiveRouteFitKey,
                        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs, lastPassengerCameraFollowLat, lastPassengerCameraFollowLng,
                        lastPassengerCameraFollowAtMs, lastDriverMarkerLat, lastDriverMarkerLng,
                        lastDriverMarkerRotation, tripRequested, isRequestingTrip, isEstimatingRoute, isRouteEstimated,
                        showEnableShareDialog, showDisableShareDialog, isUpdatingShareState, isPickingOnMap,
                        showDriverProfile, driverProfile, myLocation, pitStop, pitStop2, pitStop3, myDestination,
                        myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat,
                        pitStop3Lng, destinationLat, destinationLng, isReturnTrip, selectedRequestType,
                        selectedPassengerCount, requestTypeMenuExpanded, selectedPitStopCount,
                        pitStopCountMenuExpanded, driverOffers, offerDriverProfiles, selectingOfferId,
                        currentDriverOfferIndex, currentDriverOfferId, addressSuggestions, addressSuggestionTarget,
                        mapPickTarget, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, statusMessage,
                        nearbyDriverMarkers, lastCameraLat, lastCameraLng, lastCameraZoom, hadBackendTripInThisSession
                    ),
                    cancelLabel = { CancelTripButtonLabel(isCancellingTrip).invoke(this) },
                    isCancelling = isCancellingTrip.value,
                    tripTools = {
                        LiveMapTripToolsRow(
                            trip, scope, activeTrip, statusMessage, isUpdatingShareState, showEnableShareDialog,
                            showDisableShareDialog, paidConfirmedTripIds, isMarkingDriverPaymentPaid, showPayDriverDialog,
                            driverPaymentDetails, driverPaymentError, isLoadingDriverPaymentDetails
                        )
                    }
                )
            }
        }

        // Confirming runs CancelTripAction, which also gets the suspension flag; dismissing or
        // "No" only hides the dialog.
        if (showCancelConfirmDialog.value) {
            val hideCancelConfirmDialog = HideCancelConfirmDialogAction(showCancelConfirmDialog)
            AlertDialog(
                onDismissRequest = hideCancelConfirmDialog,
                title = { Text("Cancel Trip?") },
                text = { Text("Your driver is already on this trip. Do you want to cancel it?") },
                confirmButton = {
                    TextButton(
                        onClick = CancelTripAction(
                            isAccountSuspended, scope, activeTrip, showCancelConfirmDialog, isCancellingTrip, mapView,
                            lastActiveRouteFitKey, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
                            lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, lastPassengerCameraFollowLat,
                            lastPassengerCameraFollowLng, lastPassengerCameraFollowAtMs, lastDriverMarkerLat,
                            lastDriverMarkerLng, lastDriverMarkerRotation, tripRequested, isRequestingTrip,
                            isEstimatingRoute, isRouteEstimated, showEnableShareDialog, showDisableShareDialog,
                            isUpdatingShareState, isPickingOnMap, showDriverProfile, driverProfile, myLocation,
                            pitStop, pitStop2, pitStop3, myDestination, myLocationLat, myLocationLng, pitStopLat,
                            pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat,
                            destinationLng, isReturnTrip, selectedRequestType, selectedPassengerCount,
                            requestTypeMenuExpanded, selectedPitStopCount, pitStopCountMenuExpanded, driverOffers,
                            offerDriverProfiles, selectingOfferId, currentDriverOfferIndex, currentDriverOfferId,
                            addressSuggestions, addressSuggestionTarget, mapPickTarget, estimatedDistanceKm,
                            estimatedDurationMinutes, estimatedFare, statusMessage, nearbyDriverMarkers, lastCameraLat,
                            lastCameraLng, lastCameraZoom, hadBackendTripInThisSession
                        )
                    ) { Text("Yes, Cancel") }
                },
                dismissButton = { TextButton(onClick = hideCancelConfirmDialog) { Text("No") } }
            )
        }

        // Any non-null URL opens the enlarged image; dismissing sets it back to null.
        expandedImageUrl.value?.let { url ->
            Dialog(onDismissRequest = EnlargedImageDialogDismiss { expandedImageUrl.value = null }) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(420.dp)
                        .background(Color.Black),
                    content = { EnlargedImageDialogContent(url, expandedImageLabel.value).invoke(this) }
                )
            }
        }

        // The remaining dialogs and overlays take the state holders by reference, so whatever they
        // write shows at once in the form, the offer card and the trip bar above.
        LiveMapShareDialogs(
            statusMessage, isUpdatingShareState, showEnableShareDialog, showDisableShareDialog, scope, activeTrip,
            tripRequested, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, isRouteEstimated,
            isEstimatingRoute, myLocation, pitStop, pitStop2, pitStop3, selectedPitStopCount, myDestination,
            myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng,
            destinationLat, destinationLng, isReturnTrip, mapView, nearbyDriverMarkers, lastDriverMarkerLat,
            lastDriverMarkerLng, lastDriverMarkerRotation, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom,
            lastPassengerCameraFollowLat, lastPassengerCameraFollowLng, lastPassengerCameraFollowAtMs,
            currentRouteSteps, lastActiveRouteFitKey, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat,
            lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs
        )
        LiveMapEmergencyDialogs(
            navController, scope, activeTrip, statusMessage, emergencyPrefs, myLocationLat, myLocationLng,
            showEmergencyConfirmDialog, showEmergencyMissingContactDialog, isActivatingEmergency,
            activeEmergencyEventId, activeEmergencyTrackingUntilMs, showEmergencyCancelDialog,
            showEmergencyPinRequiredDialog, isCancellingEmergency
        )
        LiveMapTripDialogs(
            scope, activeTrip, statusMessage, showReportIssueDialog, isSubmittingReportIssue, reportIssueText,
            showPayDriverDialog, isLoadingDriverPaymentDetails, isMarkingDriverPaymentPaid, driverPaymentDetails,
            driverPaymentError, paidConfirmedTripIds, showTripRatingDialog, isSubmittingTripRating, ratingTripId,
            ratedTripIds
        )
        LiveMapNoticesAndAlerts(
            navController, activeTrip, v15UpdatePrefs, showV15UpdateDialog, driverBanSafetyAlertTripId,
            driverBanSafetyAlertMessage, showExitDialog
        )
        LiveMapMenuOverlays(navController, statusMessage, showReferDriverScreen, showContactScreen)
    }
}

/**
 * Top panel: a title row with the menu, then the form content; when the safety tab is shown the
 * column keeps 50 dp clear at the bottom for the 42 dp tab box placed there.
 */
@Composable
private fun LiveMapTopBar(
    showSafetyTab: Boolean,
    menu: @Composable () -> Unit,
    safetyTab: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .statusBarsPadding()
            .padding(10.dp)
            .fillMaxWidth()
            .background(PanelColor, PassengerCyberTopBarShape(showSafetyTab))
    ) {
        Column(
            modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 4.dp, bottom = if (showSafetyTab) 50.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                menu()
                Text("Dial-A-Trip", color = WhiteText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            content()
        }
        // The tab box is aligned to the panel's bottom centre, inside the space that the column's
        // larger bottom padding leaves.
        if (showSafetyTab) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(244.dp)
                    .height(42.dp),
                contentAlignment = Alignment.Center
            ) {
                safetyTab()
            }
        }
    }
}

/**
 * One address input plus its suggestion rows; Done and Search both go to onImeAction, so whichever
 * imeAction the caller picks fires it.
 */
@Composable
private fun LiveMapAddressField(
    label: String,
    value: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    imeAction: ImeAction,
    onImeAction: KeyboardActionScope.() -> Unit,
    trailingButton: @Composable () -> Unit,
    suggestions: List<AddressSuggestionItem>,
    onSuggestion: (AddressSuggestionItem) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        trailingIcon = if (enabled) trailingButton else null,
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = onImeAction, onSearch = onImeAction),
        modifier = Modifier.fillMaxWidth()
    )
    // Each suggestion is a full-width row; background and clickable come before padding, so the
    // tinted and tappable area includes the padding.
    for (suggestion in suggestions) {
        Text(
            text = suggestion.label,
            color = WhiteText,
            fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(FieldButtonBlue.copy(alpha = 0.6f))
                .clickable { onSuggestion(suggestion) }
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}
