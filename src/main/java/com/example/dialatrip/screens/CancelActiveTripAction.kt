/*
 * Turns a tap on the cancel control into a background cancellation of the current trip. The screen
 * builds one CancelActiveTripAction from its coroutine scope, its map view and its state holders.
 * Calling it reads the active trip and raises isCancellingTrip, then starts CancelTripCoroutine in
 * that scope with the trip id and the same holders. The holders are shared objects, not copied
 * values, so whatever the coroutine writes into them is seen by the screen that owns them.
 * CancelButtonLabel reads the same isCancellingTrip flag to change its text.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.TripsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Click handler for cancelling the active trip. It implements () -> Unit, so an instance can be
 * passed anywhere a plain callback is expected. It holds the screen's state holders so it can set
 * isCancellingTrip and hand all of them to CancelTripCoroutine, which does the work.
 */
internal class CancelActiveTripAction(
    private val scope: CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val isCancellingTrip: MutableState<Boolean>,
    private val mapView: MapView,
    private val lastActiveRouteFitKey: MutableState<String>,
    private val lastPassengerRouteRefreshKey: MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: MutableState<Long>,
    private val lastPassengerCameraFollowLat: MutableDoubleState,
    private val lastPassengerCameraFollowLng: MutableDoubleState,
    private val lastPassengerCameraFollowAtMs: MutableState<Long>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
    private val lastDriverMarkerRotation: MutableState<Float>,
    private val tripRequested: MutableState<Boolean>,
    private val isRequestingTrip: MutableState<Boolean>,
    private val isEstimatingRoute: MutableState<Boolean>,
    private val isRouteEstimated: MutableState<Boolean>,
    private val showCancelConfirmDialog: MutableState<Boolean>,
    private val showEnableShareDialog: MutableState<Boolean>,
    private val showDisableShareDialog: MutableState<Boolean>,
    private val isUpdatingShareState: MutableState<Boolean>,
    private val isPickingOnMap: MutableState<Boolean>,
    private val showDriverProfile: MutableState<Boolean>,
    private val driverProfile: MutableState<DriverProfileApi.DriverSafetyProfile?>,
    private val myLocation: MutableState<String>,
    private val pitStop: MutableState<String>,
    private val pitStop2: MutableState<String>,
    private val pitStop3: MutableState<String>,
    private val myDestination: MutableState<String>,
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
    private val isReturnTrip: MutableState<Boolean>,
    private val selectedRequestType: MutableState<String>,
    private val selectedPassengerCount: MutableState<Int>,
    private val requestTypeMenuExpanded: MutableState<Boolean>,
    private val selectedPitStopCount: MutableState<Int>,
    private val pitStopCountMenuExpanded: MutableState<Boolean>,
    private val driverOffers: MutableState<List<TripsApi.TripOfferItem>>,
    private val offerDriverProfiles: MutableState<Map<String, DriverProfileApi.DriverSafetyProfile>>,
    private val selectingOfferId: MutableState<String?>,
    private val currentDriverOfferIndex: MutableState<Int>,
    private val currentDriverOfferId: MutableState<String?>,
    private val addressSuggestions: MutableState<List<AddressSuggestionItem>>,
    private val addressSuggestionTarget: MutableState<String?>,
    private val mapPickTarget: MutableState<String?>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMinutes: MutableDoubleState,
    private val estimatedFare: MutableDoubleState,
    private val statusMessage: MutableState<String>,
    private val nearbyDriverMarkers: List<Marker>,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val hadBackendTripInThisSession: MutableState<Boolean>
) : () -> Unit {
    // Returns as soon as the coroutine has been launched, so the caller, usually a click handler,
    // is never blocked by the cancellation itself. Naming it invoke lets Kotlin call an instance
    // as action(), and lets it be passed straight to an onClick parameter.
    override fun invoke() {
        // The state is read once into a local so the null check smart-casts it. The id sent below
        // then comes from the trip seen at tap time, even if activeTrip changes before the
        // coroutine is dispatched.
        val trip = activeTrip.value
        // With no active trip, nothing is changed and no coroutine starts.
        if (trip == null) return
        // The flag is set synchronously, before the launch, so the next recomposition already sees
        // it. For example, CancelButtonLabel shows Wait instead of Cancel on the frame after the
        // tap rather than only after the coroutine starts running.
        isCancellingTrip.value = true
        // CancelTripCoroutine is used as the launch block, so it runs in this scope's context and
        // is cancelled along with the scope. Only tripId is passed as a plain value. Every other
        // argument is the same holder object this action received, including isCancellingTrip, so
        // any change the coroutine makes to them reaches the screen. nearbyDriverMarkers is a
        // plain list of Marker objects, not a state holder.
        scope.launch(block = CancelTripCoroutine(
            tripId = trip.id,
            mapView = mapView,
            activeTrip = activeTrip,
            lastActiveRouteFitKey = lastActiveRouteFitKey,
            lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKey,
            lastPassengerRouteDriverLat = lastPassengerRouteDriverLat,
            lastPassengerRouteDriverLng = lastPassengerRouteDriverLng,
            lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMs,
            lastPassengerCameraFollowLat = lastPassengerCameraFollowLat,
            lastPassengerCameraFollowLng = lastPassengerCameraFollowLng,
            lastPassengerCameraFollowAtMs = lastPassengerCameraFollowAtMs,
            lastDriverMarkerLat = lastDriverMarkerLat,
            lastDriverMarkerLng = lastDriverMarkerLng,
            lastDriverMarkerRotation = lastDriverMarkerRotation,
            tripRequested = tripRequested,
            isRequestingTrip = isRequestingTrip,
            isCancellingTrip = isCancellingTrip,
            isEstimatingRoute = isEstimatingRoute,
            isRouteEstimated = isRouteEstimated,
            showCancelConfirmDialog = showCancelConfirmDialog,
            showEnableShareDialog = showEnableShareDialog,
            showDisableShareDialog = showDisableShareDialog,
            isUpdatingShareState = isUpdatingShareState,
            isPickingOnMap = isPickingOnMap,
            showDriverProfile = showDriverProfile,
            driverProfile = driverProfile,
            myLocation = myLocation,
            pitStop = pitStop,
            pitStop2 = pitStop2,
            pitStop3 = pitStop3,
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
            selectedRequestType = selectedRequestType,
            selectedPassengerCount = selectedPassengerCount,
            requestTypeMenuExpanded = requestTypeMenuExpanded,
            selectedPitStopCount = selectedPitStopCount,
            pitStopCountMenuExpanded = pitStopCountMenuExpanded,
            driverOffers = driverOffers,
            offerDriverProfiles = offerDriverProfiles,
            selectingOfferId = selectingOfferId,
            currentDriverOfferIndex = currentDriverOfferIndex,
            currentDriverOfferId = currentDriverOfferId,
            addressSuggestions = addressSuggestions,
            addressSuggestionTarget = addressSuggestionTarget,
            mapPickTarget = mapPickTarget,
            estimatedDistanceKm = estimatedDistanceKm,
            estimatedDurationMinutes = estimatedDurationMinutes,
            estimatedFare = estimatedFare,
            statusMessage = statusMessage,
            nearbyDriverMarkers = nearbyDriverMarkers,
            lastCameraLat = lastCameraLat,
            lastCameraLng = lastCameraLng,
            lastCameraZoom = lastCameraZoom,
            hadBackendTripInThisSession = hadBackendTripInThisSession
        ))
    }
}
