/*
 * Turns off sharing for one trip on the server, then either hands off to the trip refresh path or
 * reports the failure itself. The long list of state holders is carried through only so
 * refreshActiveTripNow can rebuild route, stop, fare, marker and camera state; none of it is
 * edited directly here. The only state this function writes itself is on failure, where it sets
 * the status text and clears the busy flag.
 */
package com.example.dialatrip.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.example.dialatrip.OsrmApi
import com.example.dialatrip.TripsApi

import kotlinx.coroutines.CoroutineScope

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Only trip.id is read from trip. Every other parameter is forwarded to refreshActiveTripNow,
 * isUpdatingShareState inside ShareDisabledHandler. statusMessage, isUpdatingShareState and scope
 * are also used by the failure branch, so state the refresh needs must be added both here and in
 * the refresh call.
 */
internal suspend fun disableTripSharing(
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
    context: android.content.Context,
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
    // The outcome of the sharing request chooses the branch. On success, ShareDisabledHandler is
    // passed as the onTripLoaded callback of refreshActiveTripNow. On failure, no refresh is
    // started and the screen keeps its current trip state.
    TripsApi.disableTripSharing(trip.id).onSuccess {
        // isUpdatingShareState is not cleared here on success. It is passed inside
        // ShareDisabledHandler together with statusMessage, so the refresh path owns ending the busy
        // state.
        refreshActiveTripNow(
            scope = scope,
            activeTrip = activeTrip,
            tripRequested = tripRequested,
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
            statusMessage = statusMessage,
            onTripLoaded = ShareDisabledHandler(statusMessage, isUpdatingShareState)
        )
    }.onFailure { error ->
        logPassengerScreenFailure(
            scope = scope,
            event = "disable_trip_sharing",
            throwable = error,
            extraContext = "trip_id=${trip.id}"
        )
        // error.message can be null, so a fixed fallback makes sure some text always appears. The
        // failure is logged first, tagged with trip_id, before the status message and busy flag
        // change.
        setStatusMessage(statusMessage, error.message ?: "Failed to disable trip sharing")
        setIsUpdatingShareState(isUpdatingShareState, false)
    }
}
