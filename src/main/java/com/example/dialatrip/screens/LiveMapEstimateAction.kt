/*
 * Handles taps on the live map's estimate/request button. Each tap either starts a route estimate
 * or, once isRouteEstimated is true, requests the trip. The action validates input synchronously
 * and writes a busy flag and status text into the screen's shared MutableState holders. It then
 * launches estimateRoute or liveMapRequestTrip in the given scope and hands them the same holders.
 * This class sets the busy flags but never clears them, and most constructor parameters are only
 * forwarded.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.dialatrip.OsrmApi
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Holds references to the screen's state holders, so the writes below are seen by the composables
 * reading them. Implementing () -> Unit lets an instance be passed wherever a plain click lambda
 * is expected. Only the address texts, coordinates, isRouteEstimated, isRequestingTrip,
 * tripRequested and activeTrip are read here. Everything else is forwarded.
 */
internal class LiveMapEstimateAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val isRouteEstimated: MutableState<Boolean>,
    private val myLocation: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val myDestination: MutableState<String>,
    private val isEstimatingRoute: MutableState<Boolean>,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
    private val pitStopLat: MutableState<Double?>,
    private val pitStopLng: MutableState<Double?>,
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
    private val context: Context,
    private val selectedPitStopCount: MutableState<Int>,
    private val pitStop: MutableState<String>,
    private val pitStop2: MutableState<String>,
    private val pitStop3: MutableState<String>,
    private val isReturnTrip: MutableState<Boolean>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMinutes: MutableDoubleState,
    private val selectedRequestType: MutableState<String>,
    private val selectedPassengerCount: MutableState<Int>,
    private val ratePerKmUsed: MutableDoubleState,
    private val estimatedFare: MutableDoubleState,
    private val mapView: MapView,
    private val nearbyDriverMarkers: List<Marker>,
    private val isRequestingTrip: MutableState<Boolean>,
    private val tripRequested: MutableState<Boolean>,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val hadBackendTripInThisSession: MutableState<Boolean>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
    private val lastDriverMarkerRotation: MutableState<Float>,
    private val mapCameraPrefs: SharedPreferences,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val lastPassengerCameraFollowLat: MutableDoubleState,
    private val lastPassengerCameraFollowLng: MutableDoubleState,
    private val lastPassengerCameraFollowAtMs: MutableState<Long>,
    private val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    private val lastActiveRouteFitKey: MutableState<String>,
    private val lastPassengerRouteRefreshKey: MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: MutableState<Long>
) : () -> Unit {
    // Runs on the thread that delivers the click. Every check and flag write before each launch
    // therefore happens before the next tap can be handled.
    override fun invoke() {
        // The controller may be null when no keyboard controller is available, and the safe call
        // then skips hiding.
        keyboardController?.hide()
        focusManager.clearFocus()

        // isRouteEstimated decides what this tap means. When it is false the tap estimates, and
        // when it is true the tap requests the trip using the coordinates the estimate relied on.
        if (!isRouteEstimated.value) {
            // Only the pickup text is checked here, not myLocationLat or myLocationLng. A typed
            // but unresolved address passes this check and is handed to estimateRoute as it is.
            if (myLocation.value.isBlank()) {
                statusMessage.value = "Enter or set a pickup first"
                return
            }

            // Pickup is validated before destination, so with both blank only the pickup message
            // is shown. Each early return leaves isEstimatingRoute untouched.
            if (myDestination.value.isBlank()) {
                statusMessage.value = "Enter or select a destination first"
                return
            }

            // Set before launching, so the label shows "Estimating..." on this frame. Nothing in
            // this action clears it; the flag goes to estimateRoute.
            isEstimatingRoute.value = true
            // Shown until the launched estimate writes its own status.
            statusMessage.value = "Calculating estimate..."

            // Launch returns at once, so invoke finishes before any estimate work runs. If the
            // scope is cancelled, the coroutine is cancelled with it.
            scope.launch {
                estimateRoute(
                    myLocationLat = myLocationLat,
                    myLocationLng = myLocationLng,
                    pitStopLat = pitStopLat,
                    pitStopLng = pitStopLng,
                    pitStop2Lat = pitStop2Lat,
                    pitStop2Lng = pitStop2Lng,
                    pitStop3Lat = pitStop3Lat,
                    pitStop3Lng = pitStop3Lng,
                    destinationLat = destinationLat,
                    destinationLng = destinationLng,
                    context = context,
                    myLocation = myLocation,
                    isEstimatingRoute = isEstimatingRoute,
                    statusMessage = statusMessage,
                    selectedPitStopCount = selectedPitStopCount,
                    pitStop = pitStop,
                    pitStop2 = pitStop2,
                    pitStop3 = pitStop3,
                    myDestination = myDestination,
                    isReturnTrip = isReturnTrip,
                    estimatedDistanceKm = estimatedDistanceKm,
                    estimatedDurationMinutes = estimatedDurationMinutes,
                    selectedRequestType = selectedRequestType,
                    selectedPassengerCount = selectedPassengerCount,
                    ratePerKmUsed = ratePerKmUsed,
                    estimatedFare = estimatedFare,
                    mapView = mapView,
                    nearbyDriverMarkers = nearbyDriverMarkers,
                    isRouteEstimated = isRouteEstimated
                )
            }
        } else {
            // Snapshots the four coordinates into locals. The request then uses the values present
            // at tap time, and the null check below can smart-cast them to Double.
            val originLat = myLocationLat.value
            val originLng = myLocationLng.value
            val destLat = destinationLat.value
            val destLng = destinationLng.value

            // A coordinate can be null here even though isRouteEstimated is true, for example
            // after a field was cleared. The user is then asked to estimate again and no request
            // is sent.
            if (originLat == null || originLng == null ||
                destLat == null || destLng == null
            ) {
                statusMessage.value = "Please estimate the trip again"
                return
            }

            // Blocks duplicate requests. A second tap while one is in flight, after one succeeded,
            // or while a trip is active returns without changing the status text.
            if (isRequestingTrip.value || tripRequested.value || activeTrip.value != null) {
                return
            }

            // Set synchronously before the launch. A quick second tap then hits the guard above,
            // and the label switches to Requesting... at once.
            isRequestingTrip.value = true
            statusMessage.value = "Requesting trip..."

            // liveMapRequestTrip receives the tap-time coordinates plus every state holder and the
            // same scope. It also receives the estimate results the request is based on: distance,
            // duration, fare and rate.
            scope.launch {
                liveMapRequestTrip(
                    originLat = originLat,
                    originLng = originLng,
                    destLat = destLat,
                    destLng = destLng,
                    isRequestingTrip = isRequestingTrip,
                    statusMessage = statusMessage,
                    hadBackendTripInThisSession = hadBackendTripInThisSession,
                    activeTrip = activeTrip,
                    tripRequested = tripRequested,
                    scope = scope,
                    estimatedDistanceKm = estimatedDistanceKm,
                    estimatedDurationMinutes = estimatedDurationMinutes,
                    estimatedFare = estimatedFare,
                    isRouteEstimated = isRouteEstimated,
                    isEstimatingRoute = isEstimatingRoute,
                    myLocation = myLocation,
                    pitStop = pitStop,
                    pitStop2 = pitStop2,
                    pitStop3 = pitStop3,
                    selectedPitStopCount = selectedPitStopCount,
                    myDestination = myDestination,
                    myLocationLat = myLocationLat,
                    myLocationLng = myLocationLng,
                    pitStopLat = pitStopLat,
                    pitStopLng = pitStopLng,
                    pitStop2Lat = pitStop2Lat,
                    pitStop2Lng = pitStop2Lng,
                    pitStop3Lat = pitStop3Lat,
                    pitStop3Lng = pitStop3Lng,
                    destinationLat = destinationLat,
                    destinationLng = destinationLng,
                    isReturnTrip = isReturnTrip,
                    mapView = mapView,
                    nearbyDriverMarkers = nearbyDriverMarkers,
                    lastDriverMarkerLat = lastDriverMarkerLat,
                    lastDriverMarkerLng = lastDriverMarkerLng,
                    lastDriverMarkerRotation = lastDriverMarkerRotation,
                    context = context,
                    mapCameraPrefs = mapCameraPrefs,
                    lastCameraLat = lastCameraLat,
                    lastCameraLng = lastCameraLng,
                    lastCameraZoom = lastCameraZoom,
                    lastPassengerCameraFollowLat = lastPassengerCameraFollowLat,
                    lastPassengerCameraFollowLng = lastPassengerCameraFollowLng,
                    lastPassengerCameraFollowAtMs = lastPassengerCameraFollowAtMs,
                    currentRouteSteps = currentRouteSteps,
                    lastActiveRouteFitKey = lastActiveRouteFitKey,
                    lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKey,
                    lastPassengerRouteDriverLat = lastPassengerRouteDriverLat,
                    lastPassengerRouteDriverLng = lastPassengerRouteDriverLng,
                    lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMs,
                    selectedRequestType = selectedRequestType,
                    selectedPassengerCount = selectedPassengerCount,
                    ratePerKmUsed = ratePerKmUsed
                )
            }
        }
    }
}
