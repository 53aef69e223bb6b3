/*
 * Responds to the keyboard action on the Pit Stop 3 field by hiding the keyboard, clearing focus
 * and then, in a coroutine on the caller's scope, either clearing the stop or geocoding the typed
 * text. The class is a function object of type (KeyboardActionScope) -> Unit, so an instance can
 * be passed wherever Compose expects a keyboard action lambda. All state lives in Compose state
 * holders owned by the caller; this class only reads and writes them. When a stop is cleared or
 * found, its coordinates are written first, then resetEstimateState and then redrawRouteInputPins
 * are called, so the redraw reads the new coordinates.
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

/**
 * Each parameter is a reference to the caller's state holder, so writes made here are seen by
 * everything else that reads the same object. The other stops and the nearby driver markers are
 * only passed on to the redraw.
 */
class PitStop3KeyboardAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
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
    private val statusMessage: MutableState<String>,
    private val context: Context
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
                // The safe call makes hiding a no-op when no keyboard controller is available.
                keyboardController?.hide()
                focusManager.clearFocus()

                // launch returns at once, so the handler does not block the UI. If the scope is
                // cancelled before the lookup finishes, the result is never applied.
                scope.launch {
                    // This is a snapshot of the text, used only to decide between clearing the
                    // stop and looking it up.
                    val typed = pitStop3.value

                    // An empty field clears the stop instead of geocoding it
                    if (typed.isBlank()) {
                        // Both coordinates are nulled before the reset and the redraw, so the
                        // redraw no longer draws a Pit Stop 3 pin.
                        pitStop3Lat.value = null
                        pitStop3Lng.value = null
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
                        statusMessage.value = "Pit Stop 3 cleared"
                        // This returns only from the coroutine, which skips the lookup for a blank
                        // entry such as "   ".
                        return@launch
                    }

                    // The status is set before the slow lookup so the user sees progress while it
                    // runs.
                    statusMessage.value = "Finding Pit Stop 3..."

                    // withContext suspends this coroutine, runs the blocking lookup on the IO
                    // dispatcher and then resumes on the scope's dispatcher, where the state
                    // writes below take place.
                    val result = withContext(Dispatchers.IO) {
                        geocodePitStop3(context, pitStop3)
                    }

                    // A null result means no position was found. In that case the previous
                    // coordinates and the estimate are left untouched.
                    if (result != null) {
                        // first is stored as latitude and second as longitude, the same order
                        // GeoPoint takes below.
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
                        // The map centres on the found stop and then zooms to level 16.0.
                        mapView.controller.animateTo(GeoPoint(result.first, result.second))
                        mapView.controller.setZoom(16.0)
                        statusMessage.value = "Pit Stop 3 found"
                    } else {
                        // Only the status changes here; the stop keeps whatever coordinates it had
                        // before.
                        statusMessage.value = "Pit Stop 3 not found"
                    }
                }

    }

}
