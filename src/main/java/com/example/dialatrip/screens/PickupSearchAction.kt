/*
 * Turns the typed pickup address into map coordinates and updates the screen to match.
 * PickupSearchAction is the callback for the pickup field's keyboard action: it hides the
 * keyboard, then runs the search in a coroutine. findPickup runs the same steps as a suspend
 * function in the caller's coroutine, and redraws pit stop pins as well. Both follow one order:
 * geocode on the IO dispatcher, store the coordinates, reset the estimate state, redraw pins, then
 * move the camera. A failed geocode stops the run after a status message, so the earlier
 * coordinates, estimate and pins stay in place.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class PickupSearchAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val myLocation: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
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
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        // The controller can be null, and then only focus is cleared.
        keyboardController?.hide()
        focusManager.clearFocus()

        // launch returns at once, so the keyboard action finishes before geocoding does;
        // cancelling scope abandons a search still in progress.
        scope.launch {
            statusMessage.value = "Finding pickup..."

            // The geocoding lookup runs off the main thread, and the result comes back to scope's
            // dispatcher before any Compose state or map view is touched.
            val point = withContext(Dispatchers.IO) {
                geocodeAddress(context, myLocation.value)
            }

            // This is an early exit with only a status change: myLocationLat and myLocationLng
            // keep their previous values, which may be null after an edit.
            if (point == null) {
                statusMessage.value = "Pickup not found"
                return@launch
            }

            // The pair holds latitude first and longitude second, which matches the GeoPoint
            // constructor used below.
            myLocationLat.value = point.first
            myLocationLng.value = point.second
            // Reached only after a successful geocode, so typing an address that cannot be found
            // never discards the current estimate state.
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

            // Must run before the pins below are added, or whatever it clears could take the new
            // pins with it.
            clearMapPins(mapView, nearbyDriverMarkers)

            addBluePin(
                mapView,
                point.first,
                point.second
            )

            // The destination pin comes back only when both of its coordinates are set; pit stops
            // are not redrawn here, unlike in findPickup.
            val destination = destinationLat.value
            if (destination != null) {
                val destinationLongitude = destinationLng.value
                if (destinationLongitude != null) {
                    addBluePin(
                        mapView,
                        destination,
                        destinationLongitude
                    )
                }
            }

            // Centres on the new pickup, then sets a fixed zoom of 16.0 no matter what the
            // previous zoom level was.
            mapView.controller.animateTo(GeoPoint(point.first, point.second))
            mapView.controller.setZoom(16.0)

            statusMessage.value = "Pickup found"
        }
    }
}

// Geocodes the typed pickup, then redraws the pickup pin together with every stop that has coordinates.
internal suspend fun findPickup(
    mapView: MapView,
    statusMessage: MutableState<String>,
    context: Context,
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
    nearbyDriverMarkers: List<Marker>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>
) {
    // Unlike PickupSearchAction.invoke, this neither hides the keyboard nor clears focus, and it
    // finishes only when the whole search is done, so callers can await it.
    statusMessage.value = "Finding pickup..."

    val point = withContext(Dispatchers.IO) {
        geocodeAddress(context, myLocation.value)
    }

    // Returning here skips the reset and the redraw, so existing pins and the estimate stay as
    // they were.
    if (point == null) {
        statusMessage.value = "Pickup not found"
        return
    }

    myLocationLat.value = point.first
    myLocationLng.value = point.second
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

    // Gets the already-updated myLocationLat and myLocationLng, so the redraw uses the new pickup
    // rather than the old one.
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

    mapView.controller.animateTo(GeoPoint(point.first, point.second))
    mapView.controller.setZoom(16.0)

    statusMessage.value = "Pickup found"
}
