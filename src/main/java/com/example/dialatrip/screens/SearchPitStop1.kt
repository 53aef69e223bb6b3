/*
 * Resolves the text of the first pit-stop field to coordinates and brings route state and the map
 * in line with it. A blank field nulls the stop's coordinates. Otherwise the text is geocoded on
 * the IO dispatcher, and on a match the coordinates are stored before the estimate reset and the
 * pin redraw run, after which the camera moves to the point. A failed lookup only updates
 * statusMessage.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Must be called from a coroutine; the geocoding call is the only suspension point. The other
 * stops' and the destination's coordinates are only passed to the pin redraw; this function never
 * writes them.
 */
internal suspend fun searchPitStop1(
    mapView: MapView,
    pitStop: MutableState<String>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    isRouteEstimated: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    ratePerKmUsed: MutableDoubleState,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    nearbyDriverMarkers: List<Marker>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    statusMessage: MutableState<String>,
    context: Context
) {
    // An empty field removes the pit stop from the route
    if (pitStop.value.isBlank()) {
        // Whitespace-only text such as "   " also counts as blank. Both coordinates become null,
        // so the redraw below is given no point for this stop.
        pitStopLat.value = null
        pitStopLng.value = null
        // The estimate is reset on both the cleared path and the found path, because either one
        // changes the set of points that an earlier estimate was based on.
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
        statusMessage.value = "Pit Stop 1 cleared"
        // Returning here, before geocoding, means a cleared field never triggers a lookup or moves
        // the camera.
        return
    }

    statusMessage.value = "Finding Pit Stop 1..."
    // withContext runs the lookup on the IO dispatcher and resumes in the caller's context
    // afterwards, so the state writes that follow happen back there.
    val point = withContext(Dispatchers.IO) {
        geocodeAddress(context, pitStop.value)
    }
    // A null result returns early without touching the coordinates. The stop keeps its previous
    // point, and the current estimate and pins stay as they were.
    if (point == null) {
        statusMessage.value = "Pit Stop 1 not found"
        return
    }

    // The pair is read as first = latitude and second = longitude, matching GeoPoint(point.first,
    // point.second) below. Both values are written before resetEstimateState and
    // redrawRouteInputPins so that those calls see the new point.
    pitStopLat.value = point.first
    pitStopLng.value = point.second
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
    // Only a successful lookup moves the camera. The zoom is then set to a fixed 16.0, whatever it
    // was before.
    mapView.controller.animateTo(GeoPoint(point.first, point.second))
    mapView.controller.setZoom(16.0)
    statusMessage.value = "Pit Stop 1 found"
}
