/*
 * Handles each edit of the Pit Stop 1 text field. It stores the processed text, drops the old
 * coordinates, points address suggestions at this field and clears any route estimate through
 * resetEstimateState. All of this runs synchronously on the caller's thread.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

/**
 * Implements (String) -> Unit, so an instance can be passed directly as a text field's
 * value-change callback.
 */
class LiveMapPitStopTextChange(
    private val pitStop: MutableState<String>,
    private val pitStopLat: MutableState<Double?>,
    private val pitStopLng: MutableState<Double?>,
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
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The field stores the result of requestFieldStoredValue(text), not the raw typed text.
        pitStop.value = requestFieldStoredValue(text)
        // Clearing both coordinates stops a previously geocoded point from standing for the edited
        // text. They are set again only when findPitStop1 succeeds.
        pitStopLat.value = null
        pitStopLng.value = null
        // Marks the pit stop field as the one that address suggestions currently belong to.
        addressSuggestionTarget.value = "pit_stop"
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
