/*
 * Turns a tap on a driver offer into a background selection job, after a guard that allows only
 * one selection at a time. SelectOfferAction is built with the chosen offer, the trip and the
 * screen's state holders, map objects and preferences. When invoked, it marks the offer as in
 * progress and shows a status text, both synchronously. It then starts a DriverOfferSelection in
 * the given coroutine scope and hands it every one of those holders. The shared
 * selectingOfferIdState acts as a lock across all offer buttons: while it holds any id, further
 * taps do nothing.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.example.dialatrip.OsrmApi
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Click handler for choosing one driver offer for one trip. It implements () -> Unit so it can be
 * passed wherever a no-argument callback is expected. It holds every state holder the selection
 * may touch and forwards each one unchanged to DriverOfferSelection.
 */
internal class SelectOfferAction(
    private val currentOffer: TripsApi.TripOfferItem,
    private val scope: CoroutineScope,
    private val selectingOfferIdState: MutableState<String?>,
    private val statusMessageState: MutableState<String>,
    private val trip: TripsApi.TripItem,
    private val currentDriverOfferIndexState: MutableState<Int>,
    private val currentDriverOfferIdState: MutableState<String?>,
    private val driverOffersState: MutableState<List<TripsApi.TripOfferItem>>,
    private val activeTripState: MutableState<TripsApi.TripItem?>,
    private val tripRequestedState: MutableState<Boolean>,
    private val estimatedDistanceKmState: MutableDoubleState,
    private val estimatedDurationMinutesState: MutableDoubleState,
    private val estimatedFareState: MutableDoubleState,
    private val isRouteEstimatedState: MutableState<Boolean>,
    private val isEstimatingRouteState: MutableState<Boolean>,
    private val myLocationState: MutableState<String>,
    private val pitStopState: MutableState<String>,
    private val pitStop2State: MutableState<String>,
    private val pitStop3State: MutableState<String>,
    private val selectedPitStopCountState: MutableState<Int>,
    private val myDestinationState: MutableState<String>,
    private val myLocationLatState: MutableState<Double?>,
    private val myLocationLngState: MutableState<Double?>,
    private val pitStopLatState: MutableState<Double?>,
    private val pitStopLngState: MutableState<Double?>,
    private val pitStop2LatState: MutableState<Double?>,
    private val pitStop2LngState: MutableState<Double?>,
    private val pitStop3LatState: MutableState<Double?>,
    private val pitStop3LngState: MutableState<Double?>,
    private val destinationLatState: MutableState<Double?>,
    private val destinationLngState: MutableState<Double?>,
    private val isReturnTripState: MutableState<Boolean>,
    private val mapView: MapView,
    private val nearbyDriverMarkers: List<Marker>,
    private val lastDriverMarkerLatState: MutableDoubleState,
    private val lastDriverMarkerLngState: MutableDoubleState,
    private val lastDriverMarkerRotationState: MutableState<Float>,
    private val context: Context,
    private val mapCameraPrefs: SharedPreferences,
    private val lastCameraLatState: MutableDoubleState,
    private val lastCameraLngState: MutableDoubleState,
    private val lastCameraZoomState: MutableDoubleState,
    private val lastPassengerCameraFollowLatState: MutableDoubleState,
    private val lastPassengerCameraFollowLngState: MutableDoubleState,
    private val lastPassengerCameraFollowAtMsState: MutableState<Long>,
    private val currentRouteStepsState: MutableState<List<OsrmApi.RouteStep>>,
    private val lastActiveRouteFitKeyState: MutableState<String>,
    private val lastPassengerRouteRefreshKeyState: MutableState<String>,
    private val lastPassengerRouteDriverLatState: MutableDoubleState,
    private val lastPassengerRouteDriverLngState: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMsState: MutableState<Long>,
) : () -> Unit {
    // Runs on the caller's thread and returns as soon as the coroutine is launched, without
    // waiting for the selection to finish. The guard below tests only whether any id is stored,
    // not whether it matches this offer. For example, if offer "A" is being selected and the user
    // then taps offer "B" or taps "A" again, both taps return early. Nothing in this method clears
    // the id. Until other code sets it back to null, every later tap on any offer is ignored.
    override fun invoke() {
        // Ignore the tap while another offer is still being selected
        if (selectingOfferIdState.value != null) return

        // Storing the id before launching closes the gate at once. Because the check and this
        // assignment happen in the same call, a second tap handled after this line always sees a
        // non-null value, even if the coroutine has not started yet. The stored id also tells the
        // UI which offer is in progress.
        selectingOfferIdState.value = currentOffer.offerId
        // Set here rather than inside the coroutine so the text is in state by the time this call
        // returns, before the launched work is dispatched.
        statusMessageState.value = "Selecting driver..."

        // launch takes a suspend CoroutineScope.() -> Unit as its block, so DriverOfferSelection
        // is passed as that function object rather than as a lambda. A new instance is built for
        // each accepted tap, so no selection state carries over from an earlier tap. The scope is
        // also passed in as an argument, which gives the selection a scope of its own to use
        // beyond its block's receiver. The state holders are the same objects this action
        // received, so any writes the selection makes to them reach the screen's state directly.
        scope.launch(
            block = DriverOfferSelection(
            trip = trip,
            currentOffer = currentOffer,
            selectingOfferId = selectingOfferIdState,
            currentDriverOfferIndex = currentDriverOfferIndexState,
            currentDriverOfferId = currentDriverOfferIdState,
            driverOffers = driverOffersState,
            statusMessage = statusMessageState,
            scope = scope,
            activeTrip = activeTripState,
            tripRequested = tripRequestedState,
            estimatedDistanceKm = estimatedDistanceKmState,
            estimatedDurationMinutes = estimatedDurationMinutesState,
            estimatedFare = estimatedFareState,
            isRouteEstimated = isRouteEstimatedState,
            isEstimatingRoute = isEstimatingRouteState,
            myLocation = myLocationState,
            pitStop = pitStopState,
            pitStop2 = pitStop2State,
            pitStop3 = pitStop3State,
            selectedPitStopCount = selectedPitStopCountState,
            myDestination = myDestinationState,
            myLocationLat = myLocationLatState,
            myLocationLng = myLocationLngState,
            pitStopLat = pitStopLatState,
            pitStopLng = pitStopLngState,
            pitStop2Lat = pitStop2LatState,
            pitStop2Lng = pitStop2LngState,
            pitStop3Lat = pitStop3LatState,
            pitStop3Lng = pitStop3LngState,
            destinationLat = destinationLatState,
            destinationLng = destinationLngState,
            isReturnTrip = isReturnTripState,
            mapView = mapView,
            nearbyDriverMarkers = nearbyDriverMarkers,
            lastDriverMarkerLat = lastDriverMarkerLatState,
            lastDriverMarkerLng = lastDriverMarkerLngState,
            lastDriverMarkerRotation = lastDriverMarkerRotationState,
            context = context,
            mapCameraPrefs = mapCameraPrefs,
            lastCameraLat = lastCameraLatState,
            lastCameraLng = lastCameraLngState,
            lastCameraZoom = lastCameraZoomState,
            lastPassengerCameraFollowLat = lastPassengerCameraFollowLatState,
            lastPassengerCameraFollowLng = lastPassengerCameraFollowLngState,
            lastPassengerCameraFollowAtMs = lastPassengerCameraFollowAtMsState,
            currentRouteSteps = currentRouteStepsState,
            lastActiveRouteFitKey = lastActiveRouteFitKeyState,
            lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKeyState,
            lastPassengerRouteDriverLat = lastPassengerRouteDriverLatState,
            lastPassengerRouteDriverLng = lastPassengerRouteDriverLngState,
            lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMsState,
            )
        )
    }
}
