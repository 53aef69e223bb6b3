/*
 * Turns the keyboard "done" press on the Pit Stop 2 field into a geocoding lookup and updates the
 * shared route state from the result. The class is a Function1 over KeyboardActionScope, so an
 * instance can stand in for a keyboard action lambda. It holds references to the screen's Compose
 * state objects and the osmdroid MapView, and only writes to them. Each press hides the keyboard
 * and clears focus, then launches one coroutine. That coroutine clears the stop, reports a lookup
 * failure, or stores the found point, resets the estimate, redraws the pins and recenters the map.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

// Keyboard "done" action of the Pit Stop 2 field: geocodes the entered address and redraws the route pins.
internal class PitStop2DoneAction(
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val pitStop2: MutableState<String>,
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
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
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
    private val statusMessage: MutableState<String>,
    private val context: android.content.Context
) : Function1<KeyboardActionScope, Unit> {

    override fun invoke(actionScope: KeyboardActionScope) {
        // Keyboard hiding and focus clearing run synchronously before the coroutine starts, so
        // they happen even when the lookup later fails.
        keyboardController?.hide()
        focusManager.clearFocus()
        scope.launch {
            // isBlank treats whitespace-only text as empty, so "   " clears the stop instead of
            // being sent to the geocoder.
            if (pitStop2.value.isBlank()) {
                // The coordinates are nulled before the redraw below, because redrawRouteInputPins
                // is given these same state objects.
                pitStop2Lat.value = null
                pitStop2Lng.value = null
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
                statusMessage.value = "Pit Stop 2 cleared"
                // Returns early so the lookup path below never runs for blank input.
                return@launch
            }

            // This message is set before the lookup so the user sees progress while the IO call
            // runs.
            statusMessage.value = "Finding Pit Stop 2..."
            // The geocoder call runs on the IO dispatcher, and withContext resumes on the scope's
            // dispatcher, where the state writes that follow happen.
            val result: Pair<Double, Double>? = withContext(Dispatchers.IO) {
                geocodeAddress(context, pitStop2.value)
            }
            // A null result sets only the status. This path leaves the Pit Stop 2 coordinates, the
            // estimate and the map pins as they were.
            if (result == null) {
                statusMessage.value = "Pit Stop 2 not found"
                return@launch
            }

            // The new point is stored before resetEstimateState and redrawRouteInputPins run, so
            // the redraw receives the updated pitStop2Lat and pitStop2Lng.
            pitStop2Lat.value = result.first
            pitStop2Lng.value = result.second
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
            // The view moves to the found point only after the pins are redrawn, then zooms to
            // level 16.
            mapView.controller.animateTo(GeoPoint(result.first, result.second))
            mapView.controller.setZoom(16.0)
            statusMessage.value = "Pit Stop 2 found"
        }
    }
}
