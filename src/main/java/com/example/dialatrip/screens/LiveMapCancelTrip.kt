/*
 * Cancels a trip on the backend and, only when the backend reports success, hands the whole map
 * screen's state to resetMapFormFully and then clears the session's backend-trip flag. On failure
 * nothing is reset; the error text goes into the status message instead. Both paths end by
 * clearing the cancelling flag. Control runs in one fixed order: network call, then either the
 * reset branch or the error branch, then the flag update. All the state it touches is owned by the
 * caller and only changed through the holders passed in.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.TripsApi

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Every parameter except tripId, mapView and nearbyDriverMarkers is a Compose state holder owned
 * by the caller, so each write here changes the caller's UI directly. Because the function
 * suspends, no state is touched until the cancel call returns. nearbyDriverMarkers is a plain list
 * rather than state and is only passed through to the reset.
 */
internal suspend fun cancelTripAndResetForm(
    tripId: String,
    mapView: MapView,
    activeTrip: MutableState<TripsApi.TripItem?>,
    lastActiveRouteFitKey: MutableState<String>,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    lastPassengerCameraFollowLat: MutableDoubleState,
    lastPassengerCameraFollowLng: MutableDoubleState,
    lastPassengerCameraFollowAtMs: MutableState<Long>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    lastDriverMarkerRotation: MutableState<Float>,
    tripRequested: MutableState<Boolean>,
    isRequestingTrip: MutableState<Boolean>,
    isCancellingTrip: MutableState<Boolean>,
    isEstimatingRoute: MutableState<Boolean>,
    isRouteEstimated: MutableState<Boolean>,
    showCancelConfirmDialog: MutableState<Boolean>,
    showEnableShareDialog: MutableState<Boolean>,
    showDisableShareDialog: MutableState<Boolean>,
    isUpdatingShareState: MutableState<Boolean>,
    isPickingOnMap: MutableState<Boolean>,
    showDriverProfile: MutableState<Boolean>,
    driverProfile: MutableState<DriverProfileApi.DriverSafetyProfile?>,
    myLocation: MutableState<String>,
    pitStop: MutableState<String>,
    pitStop2: MutableState<String>,
    pitStop3: MutableState<String>,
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
    selectedRequestType: MutableState<String>,
    selectedPassengerCount: MutableState<Int>,
    requestTypeMenuExpanded: MutableState<Boolean>,
    selectedPitStopCount: MutableState<Int>,
    pitStopCountMenuExpanded: MutableState<Boolean>,
    driverOffers: MutableState<List<TripsApi.TripOfferItem>>,
    offerDriverProfiles: MutableState<Map<String, DriverProfileApi.DriverSafetyProfile>>,
    selectingOfferId: MutableState<String?>,
    currentDriverOfferIndex: MutableState<Int>,
    currentDriverOfferId: MutableState<String?>,
    addressSuggestions: MutableState<List<AddressSuggestionItem>>,
    addressSuggestionTarget: MutableState<String?>,
    mapPickTarget: MutableState<String?>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    statusMessage: MutableState<String>,
    nearbyDriverMarkers: List<Marker>,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    hadBackendTripInThisSession: MutableState<Boolean>
) {
    // cancelTrip returns a Kotlin Result, so a backend failure arrives as a value read by
    // isSuccess and exceptionOrNull rather than as a thrown exception.
    val cancelResult = TripsApi.cancelTrip(tripId)
    if (cancelResult.isSuccess) {
        // Named arguments guard against swaps, since many parameters share a type (several
        // MutableDoubleState and many MutableState<Boolean>); a positional mix-up would still
        // compile and change the wrong field. The reset runs only after the backend confirms the
        // cancel, so a failed attempt keeps the form and the active trip as they were and can be
        // retried.
        resetMapFormFully(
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
            lastCameraZoom = lastCameraZoom
        )
        // This flag is not one of the reset's arguments, so it is cleared here as its own step,
        // and only once the backend has confirmed the cancel.
        hadBackendTripInThisSession.value = false
    } else {
        // On failure exceptionOrNull always returns the exception, but its message may be null.
        // For example, an exception with a message shows that text unchanged, while one without a
        // message shows "Cancel failed".
        statusMessage.value = cancelResult.exceptionOrNull()?.message ?: "Cancel failed"
    }
    // This runs after both branches, so the cancelling flag is cleared whether the cancel
    // succeeded or failed. On success this write comes after the reset call, so it sets the final
    // value of isCancellingTrip even though that holder was also passed to resetMapFormFully.
    isCancellingTrip.value = false
}
