/*
 * Runs the Pit Stop 1 search when the keyboard action key is pressed on that field. invoke first
 * hides the soft keyboard and clears focus. It then launches findPitStop1 in the supplied scope
 * with every captured state. The geocoding, coordinate update, estimate reset, pin redraw and map
 * move therefore all happen in that coroutine. The class keeps no state of its own beyond these
 * references, which it shares with whatever code built it.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Implements (KeyboardActionScope) -> Unit, the shape of a Compose KeyboardActions handler.
 * keyboardController is nullable, and when it is null the hide step is skipped while focus is
 * still cleared.
 */
class PitStopKeyboardAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val pitStop: MutableState<String>,
    private val pitStopLat: MutableState<Double?>,
    private val pitStopLng: MutableState<Double?>,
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
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
    private val statusMessage: MutableState<String>,
    private val context: Context
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
        // The keyboard and focus are dismissed before the search starts, so the map is not covered
        // while the lookup runs and the field stops taking input.
        keyboardController?.hide()
        focusManager.clearFocus()

        // launch returns at once, so the keyboard action does not wait for geocoding. Cancelling
        // scope cancels the search. Pressing the action again while a lookup is pending starts a
        // second, independent search that writes the same states.
        scope.launch {
            findPitStop1(
                mapView = mapView,
                context = context,
                pitStop = pitStop,
                pitStopLat = pitStopLat,
                pitStopLng = pitStopLng,
                myLocationLat = myLocationLat,
                myLocationLng = myLocationLng,
                pitStop2Lat = pitStop2Lat,
                pitStop2Lng = pitStop2Lng,
                pitStop3Lat = pitStop3Lat,
                pitStop3Lng = pitStop3Lng,
                destinationLat = destinationLat,
                destinationLng = destinationLng,
                statusMessage = statusMessage,
                isRouteEstimated = isRouteEstimated,
                estimatedDistanceKm = estimatedDistanceKm,
                estimatedDurationMinutes = estimatedDurationMinutes,
                estimatedFare = estimatedFare,
                ratePerKmUsed = ratePerKmUsed,
                lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKey,
                lastPassengerRouteDriverLat = lastPassengerRouteDriverLat,
                lastPassengerRouteDriverLng = lastPassengerRouteDriverLng,
                lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMs,
                nearbyDriverMarkers = nearbyDriverMarkers
            )
        }
    }
}
