/*
 * Applies a chosen location to one route field and brings the map in line with it. Both entry
 * points follow the same sequence: write the field's text and coordinates, drop any stale estimate
 * through resetEstimateState, rebuild all pins with redrawRouteInputPins, centre the camera at
 * zoom 16 on the new point and persist it with saveCurrentMapCamera, then post a status line. The
 * order matters because the redraw reads the coordinate states just written and the camera save
 * reads the map centre just set.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// Fills the field named by target ("pickup", "pit_stop", "pit_stop_2", "pit_stop_3", "destination")
// from the suggestion, drops the estimate, redraws the pins and moves the camera there
internal fun applyAddressSuggestion(
    mapView: MapView,
    mapCameraPrefs: SharedPreferences,
    myLocation: MutableState<String>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStop: MutableState<String>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2: MutableState<String>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3: MutableState<String>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    myDestination: MutableState<String>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    addressSuggestions: MutableState<List<AddressSuggestionItem>>,
    addressSuggestionTarget: MutableState<String?>,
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
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    statusMessage: MutableState<String>,
    target: String,
    suggestion: AddressSuggestionItem
) {
    // Selects the three states of the target field; any target not listed, such as a misspelt key,
    // writes the destination.
    val (text, lat, lng) = when (target) {
        "pickup" -> Triple(myLocation, myLocationLat, myLocationLng)
        "pit_stop" -> Triple(pitStop, pitStopLat, pitStopLng)
        "pit_stop_2" -> Triple(pitStop2, pitStop2Lat, pitStop2Lng)
        "pit_stop_3" -> Triple(pitStop3, pitStop3Lat, pitStop3Lng)
        else -> Triple(myDestination, destinationLat, destinationLng)
    }
    text.value = suggestion.label
    // A non-null latitude is what makes the screen's suggestionsFor hide the list for this field.
    lat.value = suggestion.latitude
    lng.value = suggestion.longitude
    // The list and its owner are cleared together so no field keeps showing the picked results.
    addressSuggestions.value = emptyList()
    addressSuggestionTarget.value = null

    // Any change to a route point makes the fare and route stale; the pins stay and are rebuilt
    // next.
    resetEstimateState(
        isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
        lastPassengerRouteRefreshAtMs, mapView
    )
    redrawRouteInputPins(
        mapView, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat, pitStopLng,
        pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng
    )
    // Zoom is set before the centre, and the camera is saved only after both, so the saved values
    // describe the new view.
    mapView.controller.setZoom(16.0)
    mapView.controller.setCenter(GeoPoint(suggestion.latitude, suggestion.longitude))
    saveCurrentMapCamera(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
    statusMessage.value = "${routeFieldLabel(target)} set"
}

// Sets the pickup to the device's best last known fix, shown as its "lat, lng" text
internal fun loadLiveLocation(
    context: Context,
    mapView: MapView,
    mapCameraPrefs: SharedPreferences,
    myLocation: MutableState<String>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    isRouteEstimated: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    ratePerKmUsed: MutableDoubleState,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    nearbyDriverMarkers: List<Marker>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    statusMessage: MutableState<String>
) {
    // When getBestLastKnownLocation gives null, only the status message changes; the form, the
    // estimate and the map are left as they were.
    val location = getBestLastKnownLocation(context)
    if (location == null) {
        statusMessage.value = "Live location not available yet. Try again or type your pickup."
        return
    }
    // Only the pickup changes here; the pit stop and destination states are passed in just so the
    // redraw keeps their pins.
    myLocationLat.value = location.latitude
    myLocationLng.value = location.longitude
    myLocation.value = coordinateText(location.latitude, location.longitude)

    // The estimate is dropped even when the fix matches the old pickup, since nothing compares the
    // two.
    resetEstimateState(
        isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed,
        lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng,
        lastPassengerRouteRefreshAtMs, mapView
    )
    redrawRouteInputPins(
        mapView, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat, pitStopLng,
        pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng
    )
    // In LiveMapScreen this also runs from the permission launcher as soon as any requested
    // permission is granted.
    mapView.controller.setZoom(16.0)
    mapView.controller.setCenter(GeoPoint(location.latitude, location.longitude))
    saveCurrentMapCamera(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
    statusMessage.value = "Live location set"
}
