/*
 * Handles each edit of the Pit Stop 2 text field and keeps the related route state in step with
 * the new text. The class is a Function1 over String, so it can serve as the field's change
 * callback. On every call it stores the text and clears the resolved coordinates. It also marks
 * the field as the target for address suggestions and resets the estimate through the shared
 * helper.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

// Stores new Pit Stop 2 text, drops its resolved coordinates and resets the current estimate.
internal class PitStop2TextChange(
    private val pitStop2: MutableState<String>,
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
    private val addressSuggestionTarget: MutableState<String?>,
    private val isRouteEstimated: MutableState<Boolean>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMinutes: MutableDoubleState,
    private val estimatedFare: MutableDoubleState,
    private val ratePerKmUsed: MutableDoubleState,
    private val lastPassengerRouteRefreshKey: MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: MutableState<Long>,
    private val mapView: MapView
) : Function1<String, Unit> {

    /**
     * Called with the edited text. The text is stored through requestFieldStoredValue rather
     * than as given.
     */
    override fun invoke(text: String) {
        pitStop2.value = requestFieldStoredValue(text)
        // The old point no longer matches the edited text, so it is dropped. A new point is set
        // only when PitStop2DoneAction geocodes the text.
        pitStop2Lat.value = null
        pitStop2Lng.value = null
        // Every edit writes the fixed key "pit_stop_2", even when the target already holds it.
        addressSuggestionTarget.value = "pit_stop_2"

        // This runs on each keystroke. Unlike the done action, it requests no pin redraw.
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
    }
}
