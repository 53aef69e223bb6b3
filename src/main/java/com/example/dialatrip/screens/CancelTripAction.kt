/*
 * Two click handlers that cancel the active trip. CancelTripAction always closes the
 * cancel-confirm dialog, then cancels unless there is no trip id or the account is suspended.
 * CancelTripClick either opens that dialog, when cancelNeedsConfirmation says the trip's status
 * needs it, or cancels at once. In both, a cancel means setting isCancellingTrip to true and then
 * launching CancelTripCoroutine in the given scope, with the trip id, the map view, the
 * nearby-driver markers and every Compose state holder passed along. Both classes implement () ->
 * Unit, so an instance can be used wherever a no-argument callback is expected.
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
 * The state holders are kept only to be forwarded to CancelTripCoroutine. isAccountSuspended is
 * also read here, and showCancelConfirmDialog is also cleared here. isAccountSuspended is a plain
 * Boolean fixed when the instance is built, while the MutableState fields are read when invoke
 * runs. The call below passes arguments by position in CancelTripCoroutine's order, not this
 * constructor's order: isCancellingTrip and showCancelConfirmDialog come after isRequestingTrip
 * there. Adding or reordering a field means editing that list, and the matching list in
 * CancelTripClick.
 */
internal class CancelTripAction(
    private val isAccountSuspended: Boolean,
    private val scope: CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val showCancelConfirmDialog: MutableState<Boolean>,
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
    // The dialog is closed on every path, whether or not a cancel starts, so the user is never
    // left facing the confirm dialog after pressing it.
    override fun invoke() {
        // The id is captured now. The coroutine therefore gets this trip's id even if activeTrip
        // is later set to another trip or to null while the cancel is running.
        val tripId = activeTrip.value?.id
        // With no trip id or a suspended account, nothing is launched and isCancellingTrip keeps
        // its current value. The only effect is hiding the dialog.
        if (tripId == null || isAccountSuspended) {
            showCancelConfirmDialog.value = false
            return
        }
        // The dialog is hidden in the same synchronous step as the busy flag below, before any
        // coroutine work starts.
        showCancelConfirmDialog.value = false
        // This is set before launch, so the in-progress state is already visible when the
        // coroutine body begins. Nothing in this class sets it back to false.
        isCancellingTrip.value = true
        // launch returns at once, and the cancel work runs in CancelTripCoroutine. That coroutine
        // receives isCancellingTrip and showCancelConfirmDialog among its arguments. Any exception
        // it throws is handled by the scope, not by this caller.
        scope.launch(
            block = CancelTripCoroutine(
                tripId,
                mapView,
                activeTrip,
                lastActiveRouteFitKey,
                lastPassengerRouteRefreshKey,
                lastPassengerRouteDriverLat,
                lastPassengerRouteDriverLng,
                lastPassengerRouteRefreshAtMs,
                lastPassengerCameraFollowLat,
                lastPassengerCameraFollowLng,
                lastPassengerCameraFollowAtMs,
                lastDriverMarkerLat,
                lastDriverMarkerLng,
                lastDriverMarkerRotation,
                tripRequested,
                isRequestingTrip,
                isCancellingTrip,
                isEstimatingRoute,
                isRouteEstimated,
                showCancelConfirmDialog,
                showEnableShareDialog,
                showDisableShareDialog,
                isUpdatingShareState,
                isPickingOnMap,
                showDriverProfile,
                driverProfile,
                myLocation,
                pitStop,
                pitStop2,
                pitStop3,
                myDestination,
                myLocationLat,
                myLocationLng,
                pitStopLat,
                pitStopLng,
                pitStop2Lat,
                pitStop2Lng,
                pitStop3Lat,
                pitStop3Lng,
                destinationLat,
                destinationLng,
                isReturnTrip,
                selectedRequestType,
                selectedPassengerCount,
                requestTypeMenuExpanded,
                selectedPitStopCount,
                pitStopCountMenuExpanded,
                driverOffers,
                offerDriverProfiles,
                selectingOfferId,
                currentDriverOfferIndex,
                currentDriverOfferId,
                addressSuggestions,
                addressSuggestionTarget,
                mapPickTarget,
                estimatedDistanceKm,
                estimatedDurationMinutes,
                estimatedFare,
                statusMessage,
                nearbyDriverMarkers,
                lastCameraLat,
                lastCameraLng,
                lastCameraZoom,
                hadBackendTripInThisSession
            )
        )
    }
}

/**
 * This class has the same fields as CancelTripAction minus isAccountSuspended. The call below
 * passes them to CancelTripCoroutine in the identical positional order, so changing that
 * coroutine's parameters needs matching edits here and in CancelTripAction.
 */
internal class CancelTripClick(
    private val scope: CoroutineScope,
    private val activeTrip: androidx.compose.runtime.MutableState<TripsApi.TripItem?>,
    private val showCancelConfirmDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val isCancellingTrip: androidx.compose.runtime.MutableState<Boolean>,
    private val mapView: MapView,
    private val lastActiveRouteFitKey: androidx.compose.runtime.MutableState<String>,
    private val lastPassengerRouteRefreshKey: androidx.compose.runtime.MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: androidx.compose.runtime.MutableState<Long>,
    private val lastPassengerCameraFollowLat: MutableDoubleState,
    private val lastPassengerCameraFollowLng: MutableDoubleState,
    private val lastPassengerCameraFollowAtMs: androidx.compose.runtime.MutableState<Long>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
    private val lastDriverMarkerRotation: androidx.compose.runtime.MutableState<Float>,
    private val tripRequested: androidx.compose.runtime.MutableState<Boolean>,
    private val isRequestingTrip: androidx.compose.runtime.MutableState<Boolean>,
    private val isEstimatingRoute: androidx.compose.runtime.MutableState<Boolean>,
    private val isRouteEstimated: androidx.compose.runtime.MutableState<Boolean>,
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
    // First-tap handler. It defers to the confirm dialog when the trip's status needs
    // confirmation, and otherwise starts the cancel directly without showing any dialog.
    override fun invoke() {
        // With no active trip it does nothing: no dialog opens, no flag changes and nothing is
        // launched.
        val trip = activeTrip.value ?: return
        // The id is captured before launch, so the coroutine keeps this trip's id even if
        // activeTrip changes during the cancel.
        val tripId = trip.id
        // Some trip states require the user to confirm before cancelling
        if (cancelNeedsConfirmation(activeTrip.value?.status)) {
            // Only the dialog flag is set on this path. No cancel is started and isCancellingTrip
            // is left unchanged.
            showCancelConfirmDialog.value = true
            return
        }
        // The busy flag is set before launch, as in CancelTripAction. showCancelConfirmDialog is
        // not written on this path and is only forwarded to the coroutine.
        isCancellingTrip.value = true
        // The arguments go in the same order as in CancelTripAction, with this instance's trip id.
        scope.launch(
            block = CancelTripCoroutine(
                tripId,
                mapView,
                activeTrip,
                lastActiveRouteFitKey,
                lastPassengerRouteRefreshKey,
                lastPassengerRouteDriverLat,
                lastPassengerRouteDriverLng,
                lastPassengerRouteRefreshAtMs,
                lastPassengerCameraFollowLat,
                lastPassengerCameraFollowLng,
                lastPassengerCameraFollowAtMs,
                lastDriverMarkerLat,
                lastDriverMarkerLng,
                lastDriverMarkerRotation,
                tripRequested,
                isRequestingTrip,
                isCancellingTrip,
                isEstimatingRoute,
                isRouteEstimated,
                showCancelConfirmDialog,
                showEnableShareDialog,
                showDisableShareDialog,
                isUpdatingShareState,
                isPickingOnMap,
                showDriverProfile,
                driverProfile,
                myLocation,
                pitStop,
                pitStop2,
                pitStop3,
                myDestination,
                myLocationLat,
                myLocationLng,
                pitStopLat,
                pitStopLng,
                pitStop2Lat,
                pitStop2Lng,
                pitStop3Lat,
                pitStop3Lng,
                destinationLat,
                destinationLng,
                isReturnTrip,
                selectedRequestType,
                selectedPassengerCount,
                requestTypeMenuExpanded,
                selectedPitStopCount,
                pitStopCountMenuExpanded,
                driverOffers,
                offerDriverProfiles,
                selectingOfferId,
                currentDriverOfferIndex,
                currentDriverOfferId,
                addressSuggestions,
                addressSuggestionTarget,
                mapPickTarget,
                estimatedDistanceKm,
                estimatedDurationMinutes,
                estimatedFare,
                statusMessage,
                nearbyDriverMarkers,
                lastCameraLat,
                lastCameraLng,
                lastCameraZoom,
                hadBackendTripInThisSession
            )
        )
    }
}
