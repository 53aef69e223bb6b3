/*
 * Looks up the typed Pit Stop 1 address, saves its coordinates and moves the map to it.
 * findPitStop1 geocodes the pitStop text on the IO dispatcher and writes the result into
 * pitStopLat and pitStopLng. It then hands the estimate states to resetEstimateState and every
 * stop's coordinate states to redrawRouteInputPins, and finally animates the map. Every input is a
 * shared Compose state object, so the function reports its outcome only through statusMessage.
 * LiveMapPitStopSearch captures the same states once and replays the call as a suspend lambda.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The function suspends while geocoding, so it must run inside a coroutine. The state writes after
 * the withContext block resume on the caller's dispatcher, so a UI scope keeps the Compose state
 * and MapView changes on the main thread.
 */
suspend fun findPitStop1(
    mapView: MapView,
    context: Context,
    pitStop: MutableState<String>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    statusMessage: MutableState<String>,
    isRouteEstimated: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    ratePerKmUsed: MutableDoubleState,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    nearbyDriverMarkers: List<Marker>
) {
    // This is set before the lookup so the user sees progress. Each normal exit below replaces it
    // with either the not-found or the found message.
    statusMessage.value = "Finding Pit Stop 1..."

    // Geocoding does blocking I/O, so it runs off the main thread
    val coordinates = withContext(Dispatchers.IO) {
        geocodeAddress(context, pitStop.value)
    }

    // A failed lookup returns early without touching the stored coordinates, the estimate or the
    // map.
    if (coordinates == null) {
        statusMessage.value = "Pit Stop 1 not found"
        return
    }

    // The coordinates are written before the redraw because redrawRouteInputPins receives these
    // same state objects and can read the new Pit Stop 1 position from them.
    pitStopLat.value = coordinates.first
    pitStopLng.value = coordinates.second

    // A changed stop makes earlier route figures stale, so the estimate values are handed to
    // resetEstimateState together with the map. So are the last route-refresh key, driver position
    // and timestamp.
    resetEstimateState(
        isRouteEstimated = isRouteEstimated,
        estimatedDistanceKm = estimatedDistanceKm,
        estimatedDurationMinutes = estimatedDurationMinutes,
        estimatedFare = estimatedFare,
        ratePerKmUsed = ratePerKmUsed,
        lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKey,
        lastPassengerRouteDriverLat = lastPassengerRouteDriverLat,
        lastPassengerRouteDriverLng = lastPassengerRouteDriverLng,
        lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMs,
        mapView = mapView
    )

    // This passes every route point from my location through pit stops 1 to 3 to the destination,
    // plus the nearby driver markers.
    redrawRouteInputPins(
        mapView = mapView,
        nearbyDriverMarkers = nearbyDriverMarkers,
        myLocationLat = myLocationLat,
        myLocationLng = myLocationLng,
        pitStopLat = pitStopLat,
        pitStopLng = pitStopLng,
        pitStop2Lat = pitStop2Lat,
        pitStop2Lng = pitStop2Lng,
        pitStop3Lat = pitStop3Lat,
        pitStop3Lng = pitStop3Lng,
        destinationLat = destinationLat,
        destinationLng = destinationLng
    )

    // The map centres on the found point and zooms to level 16.0. The success message is set only
    // after the map has been told to move.
    mapView.controller.animateTo(GeoPoint(coordinates.first, coordinates.second))
    mapView.controller.setZoom(16.0)
    statusMessage.value = "Pit Stop 1 found"
}

/**
 * Bundles the states that findPitStop1 needs into one object of type suspend (CoroutineScope) ->
 * Unit. A caller can then pass that object as a coroutine body instead of a long argument list.
 */
internal class LiveMapPitStopSearch(
    private val mapView: MapView,
    private val statusMessageState: MutableState<String>,
    private val context: Context,
    private val pitStopState: MutableState<String>,
    private val pitStopLatState: MutableState<Double?>,
    private val pitStopLngState: MutableState<Double?>,
    private val isRouteEstimatedState: MutableState<Boolean>,
    private val estimatedDistanceKmState: MutableDoubleState,
    private val estimatedDurationMinutesState: MutableDoubleState,
    private val estimatedFareState: MutableDoubleState,
    private val ratePerKmUsedState: MutableDoubleState,
    private val lastPassengerRouteRefreshKeyState: MutableState<String>,
    private val lastPassengerRouteDriverLatState: MutableDoubleState,
    private val lastPassengerRouteDriverLngState: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMsState: MutableState<Long>,
    private val nearbyDriverMarkers: List<Marker>,
    private val myLocationLatState: MutableState<Double?>,
    private val myLocationLngState: MutableState<Double?>,
    private val pitStop2LatState: MutableState<Double?>,
    private val pitStop2LngState: MutableState<Double?>,
    private val pitStop3LatState: MutableState<Double?>,
    private val pitStop3LngState: MutableState<Double?>,
    private val destinationLatState: MutableState<Double?>,
    private val destinationLngState: MutableState<Double?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Each call runs a fresh lookup with whatever text pitStopState holds at that moment, because
     * the class captured the state objects and not their values.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        findPitStop1(
            mapView = mapView,
            context = context,
            pitStop = pitStopState,
            pitStopLat = pitStopLatState,
            pitStopLng = pitStopLngState,
            myLocationLat = myLocationLatState,
            myLocationLng = myLocationLngState,
            pitStop2Lat = pitStop2LatState,
            pitStop2Lng = pitStop2LngState,
            pitStop3Lat = pitStop3LatState,
            pitStop3Lng = pitStop3LngState,
            destinationLat = destinationLatState,
            destinationLng = destinationLngState,
            statusMessage = statusMessageState,
            isRouteEstimated = isRouteEstimatedState,
            estimatedDistanceKm = estimatedDistanceKmState,
            estimatedDurationMinutes = estimatedDurationMinutesState,
            estimatedFare = estimatedFareState,
            ratePerKmUsed = ratePerKmUsedState,
            lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKeyState,
            lastPassengerRouteDriverLat = lastPassengerRouteDriverLatState,
            lastPassengerRouteDriverLng = lastPassengerRouteDriverLngState,
            lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMsState,
            nearbyDriverMarkers = nearbyDriverMarkers
        )
    }
}
