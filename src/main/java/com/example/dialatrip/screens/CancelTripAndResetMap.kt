/*
 * Cancels a trip through TripsApi and, when the backend reports success, hands every piece of
 * map-screen state to resetMapFormFully so the form goes back to a blank start. When the cancel
 * fails, the error text is written into statusMessage instead. Two overloads share the name and
 * differ only in the trailing hadBackendTripInThisSession holder, which Kotlin uses to pick
 * between them by argument count. All state arrives as Compose MutableState or MutableDoubleState
 * holders owned by the caller, so every write here is seen by whatever composable reads those
 * holders. Both functions are suspend and must run in a coroutine, and each clears
 * isCancellingTrip at the end whatever the outcome.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.TripsApi

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// Cancels the trip; on success the whole map form is reset, otherwise the error is shown.
internal suspend fun cancelTripAndResetMap(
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
) {
    // The call suspends until the backend answers. Its Result is kept in a local so the success
    // check and the failure check can both read it afterwards, unlike the chained style of the
    // other overload.
    val result = TripsApi.cancelTrip(tripId)
    // Only a successful cancel clears the screen. On failure the entered addresses, coordinates,
    // offers and estimates stay as they were, so the current trip view remains in place next to
    // the error message.
    if (result.isSuccess) {
        // Every argument is forwarded by name under an identical name. Adding, removing or
        // renaming a parameter of resetMapFormFully therefore needs the same change here and in
        // the second overload. nearbyDriverMarkers is a plain List of osmdroid markers rather than
        // a state holder, and it is passed along with mapView.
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
            lastCameraZoom = lastCameraZoom,
        )
    }
    // On success exceptionOrNull returns null and this block is skipped, so the status is written
    // only for a failed cancel. When the exception carries a null message, for example an
    // exception thrown with no text, the fixed text "Cancel failed" is shown so the status never
    // turns blank.
    result.exceptionOrNull()?.let {
        // This assignment overwrites any earlier status text, so the user sees only the latest
        // cancel error.
        statusMessage.value = it.message ?: "Cancel failed"
    }
    // This line sits after both branches, so the cancelling flag drops to false on success and on
    // failure alike. As a result, a failed cancel does not leave the flag at the value the caller
    // set before the call, and the user can try again.
    isCancellingTrip.value = false
}

// ─── Trip lifecycle helper ───────────────────────────────────────────────────

internal suspend fun cancelTripAndResetMap(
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
    // onSuccess and onFailure each return the same Result, so in this chain exactly one of the two
    // blocks runs, depending on how the cancel ended. The chain does the same work as the
    // isSuccess and exceptionOrNull pair in the first overload.
    TripsApi.cancelTrip(tripId).onSuccess {
        // This is the same full reset as in the first overload, with the same named arguments. The
        // only textual difference is the missing trailing comma, and Kotlin accepts the argument
        // list either way.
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
        // This flag is cleared only after the reset, and only when the backend confirmed the
        // cancel. A failed call leaves it at whatever value it held before, so code that reads it
        // still sees the state from before the attempt.
        hadBackendTripInThisSession.value = false
    }.onFailure {
        // The fallback text is the same as in the first overload, used when the exception's
        // message is null. The reset is skipped on this path, so every other piece of screen state
        // stays as the user left it.
        statusMessage.value = it.message ?: "Cancel failed"
    }
    // This runs after the chain for both outcomes, the same as in the first overload, so the
    // cancelling flag is always false once the function returns normally.
    isCancellingTrip.value = false
}
