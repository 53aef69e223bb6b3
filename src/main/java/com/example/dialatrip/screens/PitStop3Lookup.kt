/*
 * Resolves the typed third pit stop text to coordinates and, on success, puts them into the shared
 * map and trip state. It runs as a coroutine block and geocodes on the IO dispatcher. On success
 * it writes the new latitude and longitude, hands the estimate states to resetEstimateState,
 * redraws the route pins and centres the map on the stop. The caller owns all the state objects,
 * so every write here is seen by whatever reads them.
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

internal class PitStop3Lookup(
    private val mapView: MapView,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val pitStop3: MutableState<String>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val isRouteEstimated: MutableState<Boolean>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMinutes: MutableDoubleState,
    private val estimatedFare: MutableDoubleState,
    private val ratePerKmUsed: MutableDoubleState,
    private val lastPassengerRouteRefreshKey: MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: MutableState<Long>,
    private val nearbyDriverMarkers: List<Marker>,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
    private val pitStopLat: MutableState<Double?>,
    private val pitStopLng: MutableState<Double?>,
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the lookup starts so the user sees progress while geocoding runs.
        statusMessage.value = "Finding Pit Stop 3..."

        // Geocoding runs off the main thread
        val result = withContext(Dispatchers.IO) {
            geocodedPitStop3(context, pitStop3)
        }

        // On a null result only the message changes, and the stop's earlier coordinates and any
        // estimate stay as they were.
        if (result == null) {
            statusMessage.value = "Pit Stop 3 not found"
        } else {
            // The coordinates are written before the redraw below, which receives these same state
            // objects and so reads the new stop.
            pitStop3Lat.value = result.first
            pitStop3Lng.value = result.second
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
                mapView = mapView,
            )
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
                destinationLng = destinationLng,
            )
            // withContext returns to the caller's dispatcher, so these map calls run on the
            // context the coroutine was launched on, not on IO.
            mapView.controller.animateTo(GeoPoint(result.first, result.second))
            // Sets a fixed close zoom of 16.0 once the move to the stop has been started.
            mapView.controller.setZoom(16.0)
            statusMessage.value = "Pit Stop 3 found"
        }
    }
}
