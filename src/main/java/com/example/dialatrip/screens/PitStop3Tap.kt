/*
 * Handles a tap on the third pit stop action by hiding the keyboard and then either geocoding the
 * typed text or starting a map pick. It mostly forwards its many state holders. In typing mode it
 * builds a PitStop3Lookup from them and launches it on the given scope. Otherwise it calls
 * startMapPinPick with the pit stop 3 target. invoke returns straight away in both cases, so a
 * lookup finishes later on the coroutine.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * isTypingPitStop is a plain Boolean captured at construction, so an instance always takes the
 * same branch, and a mode change needs a new instance.
 */
internal class PitStop3Tap(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val isTypingPitStop: Boolean,
    private val scope: CoroutineScope,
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
    private val mapPickTarget: MutableState<String?>,
    private val isPickingOnMap: MutableState<Boolean>,
) : () -> Unit {
    // Typed text is geocoded; otherwise the user picks the stop on the map
    override fun invoke() {
        // The keyboard controller may be null, and in that case only the focus is cleared.
        keyboardController?.hide()
        // Clearing focus ends editing in the focused field before either branch runs.
        focusManager.clearFocus()
        if (isTypingPitStop) {
            // PitStop3Lookup is a suspend (CoroutineScope) -> Unit, and Kotlin accepts that where
            // launch expects a suspend CoroutineScope.() -> Unit block, so the object itself is
            // the coroutine body.
            scope.launch(
                block = PitStop3Lookup(
                    mapView = mapView,
                    statusMessage = statusMessage,
                    context = context,
                    pitStop3 = pitStop3,
                    pitStop3Lat = pitStop3Lat,
                    pitStop3Lng = pitStop3Lng,
                    isRouteEstimated = isRouteEstimated,
                    estimatedDistanceKm = estimatedDistanceKm,
                    estimatedDurationMinutes = estimatedDurationMinutes,
                    estimatedFare = estimatedFare,
                    ratePerKmUsed = ratePerKmUsed,
                    lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKey,
                    lastPassengerRouteDriverLat = lastPassengerRouteDriverLat,
                    lastPassengerRouteDriverLng = lastPassengerRouteDriverLng,
                    lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMs,
                    nearbyDriverMarkers = nearbyDriverMarkers,
                    myLocationLat = myLocationLat,
                    myLocationLng = myLocationLng,
                    pitStopLat = pitStopLat,
                    pitStopLng = pitStopLng,
                    pitStop2Lat = pitStop2Lat,
                    pitStop2Lng = pitStop2Lng,
                    destinationLat = destinationLat,
                    destinationLng = destinationLng,
                )
            )
        } else {
            // The keyboard, focus, map and status holders go to startMapPinPick together with the
            // mapPickTarget and isPickingOnMap states, with "pit_stop_3" as the target.
            startMapPinPick(
                keyboardController = keyboardController,
                focusManager = focusManager,
                mapView = mapView,
                mapPickTarget = mapPickTarget,
                isPickingOnMap = isPickingOnMap,
                statusMessage = statusMessage,
                target = "pit_stop_3",
            )
        }
    }
}
