/*
 * Holds the two steps that end a passenger trip on the live map. CancelTripCoroutine keeps
 * references to the screen's Compose state holders and forwards every one of them to
 * cancelTripAndResetForm when it runs. resetMapFormFully writes each holder back to its starting
 * value and then clears and re-centres the map. The holders are shared MutableState and
 * MutableDoubleState objects owned by the screen, so each write here is seen by every composable
 * that reads them. Because only references are kept, the reset acts on whatever the holders
 * contain when the coroutine runs, not on their values when the block was built.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Launch block of the cancel tap and of the confirm dialog's "Yes": cancels the trip and resets
 * the form through cancelTripAndResetForm.
 */
internal class CancelTripCoroutine(
    private val tripId: String,
    private val mapView: MapView,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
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
    private val isCancellingTrip: MutableState<Boolean>,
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
) : suspend (CoroutineScope) -> Unit {
    // The scope argument required by the suspend (CoroutineScope) -> Unit signature is never used.
    // Every stored field is forwarded as it stands, so adding a piece of screen state means
    // changing the constructor, this call and cancelTripAndResetForm's parameters together.
    override suspend fun invoke(scope: CoroutineScope) {
        // Named arguments guard against swapped holders. Many neighbouring parameters share a
        // type, such as lastDriverMarkerLat and lastDriverMarkerLng, and positional passing would
        // compile even if two of them traded places.
        cancelTripAndResetForm(
            tripId = tripId,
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
        )
    }
}

// Returns the whole map form to its first state after a cancelled trip
internal fun resetMapFormFully(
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
    lastCameraZoom: MutableDoubleState
) {
    // Every busy flag goes back to false and every dialog flag is closed, so a request, cancel,
    // route estimate or share update that was in flight no longer shows as running. The assigned
    // driver's profile is dropped with the trip.
    activeTrip.value = null
    tripRequested.value = false
    isRequestingTrip.value = false
    isCancellingTrip.value = false
    isEstimatingRoute.value = false
    showCancelConfirmDialog.value = false
    showEnableShareDialog.value = false
    showDisableShareDialog.value = false
    isUpdatingShareState.value = false
    isPickingOnMap.value = false
    showDriverProfile.value = false
    driverProfile.value = null

    // Address texts become empty strings and all ten coordinate holders become null, so the form
    // holds no points at all. For these coordinates, null rather than 0.0 marks "unset", because
    // 0.0, 0.0 is itself a real position.
    for (text in listOf(myLocation, pitStop, pitStop2, pitStop3, myDestination)) text.value = ""
    for (coordinate in listOf(
        myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng,
        pitStop3Lat, pitStop3Lng, destinationLat, destinationLng
    )) coordinate.value = null
    isReturnTrip.value = false
    // Form choices return to their defaults: request type "passenger", one passenger, no return
    // leg and a pit stop count of 0. A count of 0 matches the three pit stop fields that were just
    // emptied, and both dropdown menus are closed.
    selectedRequestType.value = "passenger"
    selectedPassengerCount.value = 1
    requestTypeMenuExpanded.value = false
    selectedPitStopCount.value = 0
    pitStopCountMenuExpanded.value = false

    // Offer browsing is emptied: no offers, no cached driver profiles, no offer being selected,
    // index 0 and no current offer id. Address suggestions and the map-pick target are cleared
    // too, so no pending suggestion or pick can write into the emptied fields.
    driverOffers.value = emptyList()
    offerDriverProfiles.value = emptyMap()
    selectingOfferId.value = null
    currentDriverOfferIndex.value = 0
    currentDriverOfferId.value = null
    addressSuggestions.value = emptyList()
    addressSuggestionTarget.value = null
    mapPickTarget.value = null

    // The fare, distance and duration estimates drop to 0.0 with isRouteEstimated false. The
    // route-fit key, route-refresh tracking, camera-follow tracking and last driver marker pose go
    // to empty keys, 0.0 coordinates, time 0 and rotation 0, so any later comparison against these
    // last-seen values starts from nothing.
    estimatedDistanceKm.doubleValue = 0.0
    estimatedDurationMinutes.doubleValue = 0.0
    estimatedFare.doubleValue = 0.0
    isRouteEstimated.value = false
    lastActiveRouteFitKey.value = ""
    lastPassengerRouteRefreshKey.value = ""
    lastPassengerRouteDriverLat.doubleValue = 0.0
    lastPassengerRouteDriverLng.doubleValue = 0.0
    lastPassengerRouteRefreshAtMs.value = 0L
    lastPassengerCameraFollowLat.doubleValue = 0.0
    lastPassengerCameraFollowLng.doubleValue = 0.0
    lastPassengerCameraFollowAtMs.value = 0L
    lastDriverMarkerLat.doubleValue = 0.0
    lastDriverMarkerLng.doubleValue = 0.0
    lastDriverMarkerRotation.value = 0f

    // removeAll applies ClearRouteLineFilter as a predicate over the map's overlay list and drops
    // each overlay it accepts. clearMapPins then gets the same MapView together with the nearby
    // driver markers.
    mapView.overlays.removeAll(ClearRouteLineFilter)
    clearMapPins(mapView, nearbyDriverMarkers)
    // A zoom of 0.0 or less is treated as "no saved camera", and the view stays where it is.
    // Otherwise the map returns to the saved zoom and centre: for example, lastCameraZoom 14.0
    // with a saved lat and lng restores that point at zoom 14. The saved camera fields themselves
    // are left unchanged.
    if (lastCameraZoom.doubleValue > 0.0) {
        mapView.controller.setZoom(lastCameraZoom.doubleValue)
        mapView.controller.setCenter(GeoPoint(lastCameraLat.doubleValue, lastCameraLng.doubleValue))
    }
    // The status line is written last, after the map has been reset, and it is the only visible
    // confirmation this function gives.
    statusMessage.value = "Trip cancelled"
}
