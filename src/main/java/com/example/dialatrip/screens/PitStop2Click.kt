/*
 * Handles a click on the Pit Stop 2 control in one of two modes fixed at construction. With typing
 * on, it geocodes the entered text off the main thread, stores the coordinates, clears any route
 * estimate, redraws the route pins and centers the map. Otherwise it starts map pin picking with
 * the "pit_stop_2" target. All results are written through the shared Compose state holders passed
 * in.
 */
package com.example.dialatrip.screens

import android.content.Context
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
 * Implements a plain no-argument function, so an instance can be passed wherever a click callback
 * is expected; the state holders are shared by reference and must be the ones the screen displays.
 */
internal class PitStop2Click(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val isTypingPitStop: Boolean,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val statusMessage: MutableState<String>,
    private val context: Context,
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
    private val mapPickTarget: MutableState<String?>,
    private val isPickingOnMap: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Keyboard and focus are dropped first in both branches, so the text field stops editing
        // before a search or map pick begins.
        keyboardController?.hide()
        focusManager.clearFocus()
        // The flag is captured when the object is built, so a mode change takes effect only
        // through a new instance.
        if (isTypingPitStop) {
            scope.launch {
                statusMessage.value = "Finding Pit Stop 2..."
                // The geocode runs on the IO dispatcher and the result is applied back in the
                // launching scope; the field text is read when the coroutine runs.
                val coords = withContext(Dispatchers.IO) { geocodeAddress(context, pitStop2.value) }
                // A null result leaves the old Pit Stop 2 coordinates and the map untouched; only
                // the status message changes.
                if (coords == null) {
                    statusMessage.value = "Pit Stop 2 not found"
                } else {
                    pitStop2Lat.value = coords.first
                    pitStop2Lng.value = coords.second
                    // The estimate, fare and route-refresh bookkeeping were computed with the old
                    // stop, so they are reset once the new coordinates are stored.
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
                    // Pins are redrawn after the coordinates are written, so the new Pit Stop 2
                    // position appears alongside the other stops, the destination and my location.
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
                    // The camera centers on the found point at zoom 16 before the status reports
                    // success.
                    mapView.controller.animateTo(GeoPoint(coords.first, coords.second))
                    mapView.controller.setZoom(16.0)
                    statusMessage.value = "Pit Stop 2 found"
                }
            }
        } else {
            // Without typing, no geocoding happens; map pin picking starts with the "pit_stop_2"
            // target and the pick-state holders.
            startMapPinPick(
                keyboardController = keyboardController,
                focusManager = focusManager,
                mapView = mapView,
                mapPickTarget = mapPickTarget,
                isPickingOnMap = isPickingOnMap,
                statusMessage = statusMessage,
                target = "pit_stop_2"
            )
        }
    }
}
