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
 * may touch and forwards each one unchanged to SelectDriverCoroutine.
 */
private class SelectOfferAction(
    private val currentOffer: TripsApi.TripOfferItem,
    private val scope: CoroutineScope,
    private val selectingOfferIdState: MutableState<String?>,
    private val statusMessageState: MutableState<String>,
    private val trip: TripsApi.TripItem,
    private val currentDriverOfferIndexState: MutableState<Int?>,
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
    private val mapView: MapView?,
    private val nearbyDriverMarkers: MutableList<Marker>,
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
    private val currentRouteStepsState: MutableState<List<OsrmApi.RouteStep>?>,
    private val lastActiveRouteFitKeyState: MutableState<String>,
    private val lastPassengerRouteRefreshKeyState: MutableState<String>,
    private val lastPassengerRouteDriverLatState: MutableDoubleState,
    private val lastPassengerRouteDriverLngState: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMsState: MutableState<Long>,
) : () -> Unit {
    // Returns right away and never blocks. The actual selection runs in the launched coroutine.
    override fun invoke() {
        // Ignore the tap while another offer is still being selected
        if (selectingOfferIdState.value != null) return

        // This is set on the calling thread before the coroutine is launched. A second tap that
        // arrives before the coroutine starts is therefore already rejected by the check above.
        // While this stays non-null, every later invoke on any instance sharing this state returns
        // early. Whatever finishes a selection has to reset it to null, or no further offer can be
        // chosen.
        selectingOfferIdState.value = currentOffer.offerId
        // The status is set here, before the coroutine is launched, so the message is in place as
        // soon as the tap is accepted.
        statusMessageState.value = "Selecting driver..."

        // The same scope is handed on to the coroutine along with the state holders. Any added
        // state must be passed in both constructors, or the coroutine will not see it.
        scope.launch(
            block = SelectDriverCoroutine(
            trip = trip,
            currentOffer = currentOffer,
            selectingOfferIdState = selectingOfferIdState,
            currentDriverOfferIndexState = currentDriverOfferIndexState,
            currentDriverOfferIdState = currentDriverOfferIdState,
            driverOffersState = driverOffersState,
            statusMessageState = statusMessageState,
            scope = scope,
            activeTripState = activeTripState,
            tripRequestedState = tripRequestedState,
            estimatedDistanceKmState = estimatedDistanceKmState,
            estimatedDurationMinutesState = estimatedDurationMinutesState,
            estimatedFareState = estimatedFareState,
            isRouteEstimatedState = isRouteEstimatedState,
            isEstimatingRouteState = isEstimatingRouteState,
            myLocationState = myLocationState,
            pitStopState = pitStopState,
            pitStop2State = pitStop2State,
            pitStop3State = pitStop3State,
            selectedPitStopCountState = selectedPitStopCountState,
            myDestinationState = myDestinationState,
            myLocationLatState = myLocationLatState,
            myLocationLngState = myLocationLngState,
            pitStopLatState = pitStopLatState,
            pitStopLngState = pitStopLngState,
            pitStop2LatState = pitStop2LatState,
            pitStop2LngState = pitStop2LngState,
            pitStop3LatState = pitStop3LatState,
            pitStop3LngState = pitStop3LngState,
            destinationLatState = destinationLatState,
            destinationLngState = destinationLngState,
            isReturnTripState = isReturnTripState,
            mapView = mapView,
            nearbyDriverMarkers = nearbyDriverMarkers,
            lastDriverMarkerLatState = lastDriverMarkerLatState,
            lastDriverMarkerLngState = lastDriverMarkerLngState,
            lastDriverMarkerRotationState = lastDriverMarkerRotationState,
            context = context,
            mapCameraPrefs = mapCameraPrefs,
            lastCameraLatState = lastCameraLatState,
            lastCameraLngState = lastCameraLngState,
            lastCameraZoomState = lastCameraZoomState,
            lastPassengerCameraFollowLatState = lastPassengerCameraFollowLatState,
            lastPassengerCameraFollowLngState = lastPassengerCameraFollowLngState,
            lastPassengerCameraFollowAtMsState = lastPassengerCameraFollowAtMsState,
            currentRouteStepsState = currentRouteStepsState,
            lastActiveRouteFitKeyState = lastActiveRouteFitKeyState,
            lastPassengerRouteRefreshKeyState = lastPassengerRouteRefreshKeyState,
            lastPassengerRouteDriverLatState = lastPassengerRouteDriverLatState,
            lastPassengerRouteDriverLngState = lastPassengerRouteDriverLngState,
            lastPassengerRouteRefreshAtMsState = lastPassengerRouteRefreshAtMsState,
            )
        )
    }
}
