/*
 * A function-object callback for changes to the destination field. On each edit it stores the text
 * through requestFieldStoredValue and clears the destination coordinates. It then marks
 * "destination" as the suggestion target and passes the estimate and route-refresh state, with the
 * map view, to resetEstimateState. All of these holders belong to the screen that builds this
 * object, so every write is visible there.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

/**
 * Value change of the destination field: stores the text, drops the old
 * destination coordinates and the current estimate.
 */
internal class DestinationTextChange(
    private val myDestination: MutableState<String>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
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
    private val mapView: org.osmdroid.views.MapView
) : (String) -> Unit {
    override fun invoke(text: String) {
        myDestination.value = requestFieldStoredValue(text)
        // Both coordinates are cleared on every keystroke, so older coordinates never stay paired
        // with the new text; KeyboardSubmitHandler fills them again after it geocodes the text.
        destinationLat.value = null
        destinationLng.value = null
        // The literal "destination" tells the suggestion logic which field the address suggestions
        // are for.
        addressSuggestionTarget.value = "destination"
        // Runs after the text and coordinate writes, so the reset sees a destination that has no
        // coordinates.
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
    }

}
