/*
 * Draws and clears the route-input pins and the route line on an osmdroid MapView, and resets the
 * map and estimate state that goes with them. Pins are Marker overlays tinted by a type string.
 * redrawRouteInputPins rebuilds all of them from the coordinate states each time, after
 * clearMapPins has wiped the old ones and re-added the nearby driver markers. The route line is a
 * single Polyline kept at the bottom of the overlay list, and resetEstimateState removes it along
 * with the estimate numbers. The target strings used by startMapPinPick and routeFieldLabel are
 * the same keys the screen uses for its fields.
 */
package com.example.dialatrip.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

// Removes every pin, then puts the nearby driver markers back
internal fun clearMapPins(mapView: MapView, nearbyDriverMarkers: List<Marker>) {
    mapView.overlays.removeAll(ClearMapPinsFilter)
    // Driver markers are appended after the removal, so they sit at the end of the overlay list
    // and draw above the route line, which drawRouteLine inserts at index 0; pins added after this
    // call draw above them.
    mapView.overlays.addAll(nearbyDriverMarkers)
    MapInvalidator(mapView)
}

/**
 * Adds a new pin on every call and never removes one, so callers clear first, as
 * redrawRouteInputPins does; a type other than pickup, pit_stop or destination gets no title.
 */
internal fun addMapPin(mapView: MapView, lat: Double, lng: Double, type: String) {
    val marker = Marker(mapView)
    marker.position = GeoPoint(lat, lng)
    // Anchoring at the horizontal centre and the bottom puts the tip of the pin icon on the
    // coordinate rather than its middle.
    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    marker.title = when (type) {
        "pickup" -> "Pickup"
        "pit_stop" -> "Pit Stop"
        "destination" -> "Destination"
        else -> null
    }
    // osmdroid's default icon is one drawable shared by every marker: each pin tints its own copy
    marker.icon = marker.icon?.constantState?.newDrawable()?.mutate()?.apply {
        // Unknown types, including the "route" passed by addBluePin, fall to the last branch,
        // whose value equals the one FieldButtonBlue is built from.
        setTint(
            when (type) {
                "pickup" -> 0xFF2E7D32.toInt()
                "pit_stop" -> 0xFFF57C00.toInt()
                "destination" -> 0xFFC62828.toInt()
                else -> 0xFF1A3D8F.toInt()
            }
        )
    }
    mapView.overlays.add(marker)
    MapInvalidator(mapView)
}

internal fun addBluePin(mapView: MapView, lat: Double, lng: Double) {
    addMapPin(mapView, lat, lng, "route")
}

/**
 * Rebuilds every route-input pin from scratch rather than patching one, so a moved or cleared
 * point never leaves an old pin behind; it reads the states' current values, so callers write the
 * new coordinates before calling it.
 */
internal fun redrawRouteInputPins(
    mapView: MapView,
    nearbyDriverMarkers: List<Marker>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>
) {
    clearMapPins(mapView, nearbyDriverMarkers)

    // Each pin is drawn only when both its latitude and longitude are set; a
    // half-set point is skipped.
    myLocationLat.value?.let { lat ->
        myLocationLng.value?.let { lng ->
            addMapPin(mapView, lat, lng, "pickup")
        }
    }
    pitStopLat.value?.let { lat ->
        pitStopLng.value?.let { lng ->
            addMapPin(mapView, lat, lng, "pit_stop")
        }
    }
    pitStop2Lat.value?.let { lat ->
        pitStop2Lng.value?.let { lng ->
            addMapPin(mapView, lat, lng, "pit_stop")
        }
    }
    pitStop3Lat.value?.let { lat ->
        pitStop3Lng.value?.let { lng ->
            addMapPin(mapView, lat, lng, "pit_stop")
        }
    }

    // The destination pin goes last, after the pickup and up to three pit stops.
    destinationLat.value?.let { lat ->
        destinationLng.value?.let { lng ->
            addMapPin(mapView, lat, lng, "destination")
        }
    }
}

// Replaces the route line and, unless told not to, fits the camera to it
internal fun drawRouteLine(mapView: MapView, points: List<GeoPoint>, fitCamera: Boolean = true) {
    // The old line is removed before anything else, so passing fewer than two points just erases
    // the route.
    mapView.overlays.removeAll(ClearRouteLineFilter)
    if (points.size >= 2) {
        val line = Polyline(mapView)
        line.setPoints(points)
        line.outlinePaint.color = 0xFF3AA0FF.toInt()
        line.outlinePaint.strokeWidth = 10f
        // Index 0 is drawn first, so the line lies beneath the pins and driver markers.
        mapView.overlays.add(0, line)
        // A view that has not been laid out yet reports zero width or height, and then fitting is
        // skipped; the line itself is still added. The fit uses an 80-pixel border and no
        // animation.
        if (fitCamera && mapView.width > 0 && mapView.height > 0) {
            mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, 80)
        }
    }
    MapInvalidator(mapView)
}

// Drops the estimate and the route drawn for it; the pins stay
internal fun resetEstimateState(
    isRouteEstimated: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    ratePerKmUsed: MutableDoubleState,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    mapView: MapView
) {
    // Zeroes every estimate number and empties the refresh key and timestamp, then removes only
    // what ClearRouteLineFilter matches, calling MapInvalidator afterwards as every overlay change
    // in this file does.
    isRouteEstimated.value = false
    estimatedDistanceKm.doubleValue = 0.0
    estimatedDurationMinutes.doubleValue = 0.0
    estimatedFare.doubleValue = 0.0
    ratePerKmUsed.doubleValue = 0.0
    lastPassengerRouteRefreshKey.value = ""
    lastPassengerRouteDriverLat.doubleValue = 0.0
    lastPassengerRouteDriverLng.doubleValue = 0.0
    lastPassengerRouteRefreshAtMs.value = 0L
    mapView.overlays.removeAll(ClearRouteLineFilter)
    MapInvalidator(mapView)
}

// Remember the current camera so the map reopens where the user left it
internal fun saveCurrentMapCamera(
    mapView: MapView,
    mapCameraPrefs: SharedPreferences,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState
) {
    val center = mapView.mapCenter
    lastCameraLat.doubleValue = center.latitude
    lastCameraLng.doubleValue = center.longitude
    lastCameraZoom.doubleValue = mapView.zoomLevelDouble
    // Stored as floats, so a latitude near -26.2 keeps steps of about 2e-6 degrees, roughly 0.2 m;
    // apply writes in the background, and LiveMapScreen reads these keys back with its defaults on
    // its next start.
    mapCameraPrefs.edit()
        .putFloat("last_lat", center.latitude.toFloat())
        .putFloat("last_lng", center.longitude.toFloat())
        .putFloat("last_zoom", mapView.zoomLevelDouble.toFloat())
        .apply()
}

// The next map tap sets the point of target ("pit_stop", "pit_stop_2", "pit_stop_3" or "destination")
internal fun startMapPinPick(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    mapView: MapView,
    mapPickTarget: MutableState<String?>,
    isPickingOnMap: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    target: String
) {
    // The keyboard is hidden and focus cleared so the map is uncovered for the tap; the tap
    // overlay in LiveMapScreen then reads mapPickTarget and isPickingOnMap.
    keyboardController?.hide()
    focusManager.clearFocus()
    mapPickTarget.value = target
    isPickingOnMap.value = true
    statusMessage.value = "Tap the map to set ${routeFieldLabel(target)}"
}

/**
 * Any key it does not list falls to "Destination", e.g. "route" is labelled "Destination".
 */
internal fun routeFieldLabel(target: String): String = when (target) {
    "pickup" -> "Pickup"
    "pit_stop" -> "Pit Stop 1"
    "pit_stop_2" -> "Pit Stop 2"
    "pit_stop_3" -> "Pit Stop 3"
    else -> "Destination"
}
