/*
 * A function-object callback for the keyboard action of the destination field. It hides the
 * keyboard, clears focus and launches a coroutine in the given scope. That coroutine geocodes the
 * stored destination text on the IO dispatcher. On a hit it stores the coordinates, resets the
 * estimate, rebuilds the pins and moves the map to the destination. Progress and the outcome are
 * reported through statusMessage; all state holders are shared with the screen and with
 * DestinationTextChange.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

/**
 * Keyboard "done" action of the destination field: geocodes the typed
 * destination and redraws the pickup, pit stop and destination pins.
 */
internal class KeyboardSubmitHandler(
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mapView: org.osmdroid.views.MapView,
    private val myDestination: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val context: android.content.Context,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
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
    private val pitStopLng: MutableState<Double?>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
        // The keyboard is hidden and focus cleared right away, before the coroutine starts, so the
        // UI responds even while geocoding is still pending.
        keyboardController?.hide()
        focusManager.clearFocus()
        scope.launch {
            // Blank or whitespace-only text skips the whole lookup and leaves statusMessage and
            // the map unchanged.
            if (myDestination.value.isNotBlank()) {
                statusMessage.value = "Finding destination..."
                // geocodeAddress runs on Dispatchers.IO, and withContext suspends until it
                // returns. The remaining state and map updates then continue on the scope's
                // dispatcher.
                val destinationCoordinates = withContext(Dispatchers.IO) {
                    geocodeAddress(context, myDestination.value)
                }
                // A null result keeps any existing coordinates, estimate and pins; only the status
                // text changes.
                if (destinationCoordinates == null) {
                    statusMessage.value = "Destination not found"
                } else {
                    // The pair is read as latitude first, longitude second; this order matches the
                    // GeoPoint built below.
                    destinationLat.value = destinationCoordinates.first
                    destinationLng.value = destinationCoordinates.second
                    // The estimate is reset after the new coordinates are stored, because a
                    // previous fare or route no longer fits the new destination.
                    resetEstimateState(
                        isRouteEstimated,
                        estimatedDistanceKm,
                        estimatedDurationMinutes,
                        estimatedFare,
                        ratePerKmUsed,
                        lastPassengerRouteRefreshKey,
                        lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs,
                        mapView
                    )
                    // All pins are cleared first, so the pickup, pit stop and destination pins are
                    // redrawn from current state without duplicates.
                    clearMapPins(mapView, nearbyDriverMarkers)
                    // The pickup pin is drawn only when both location values are present; a
                    // half-known position gives no pin.
                    if (myLocationLat.value != null &&
                        myLocationLng.value != null
                    ) {
                        addMapPin(
                            mapView,
                            myLocationLat.value!!,
                            myLocationLng.value!!,
                            "pickup"
                        )
                    }
                    // The pit stop pin is drawn under the same rule: both coordinates must be
                    // non-null.
                    if (pitStopLat.value != null &&
                        pitStopLng.value != null
                    ) {
                        addMapPin(
                            mapView,
                            pitStopLat.value!!,
                            pitStopLng.value!!,
                            "pit_stop"
                        )
                    }
                    // The destination pin is always added after the optional pickup and pit stop
                    // pins.
                    addMapPin(
                        mapView,
                        destinationCoordinates.first,
                        destinationCoordinates.second,
                        "destination"
                    )
                    // The map is centred on the result, then zoomed to the fixed level of 16.0.
                    mapView.controller.animateTo(
                        GeoPoint(destinationCoordinates.first, destinationCoordinates.second)
                    )
                    mapView.controller.setZoom(16.0)
                    // The success message is set last, after the coordinates and pins are updated.
                    statusMessage.value = "Destination found"
                }
            }
        }
    }

}
