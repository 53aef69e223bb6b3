/*
 * Runs on every edit of the pickup field and changes only state. The new text replaces the stored
 * pickup and the old coordinates are dropped. Estimate state is reset each time, so any edit means
 * a new search is needed before an estimate matches the text again. PickupSearchAction and
 * findPickup set the coordinates again after a successful geocode.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

/**
 * Handles an edit of the pickup field. It only updates state: nothing is geocoded and no pins are
 * redrawn.
 */
internal class PickupTextChange(
    private val myLocation: MutableState<String>,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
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
    override fun invoke(address: String) {
        // myLocation stores the result of requestFieldStoredValue, not the raw address argument.
        myLocation.value = requestFieldStoredValue(address)
        // Nulling both coordinates marks the pickup as unresolved, so coordinates found for the
        // old text cannot be paired with the new text.
        myLocationLat.value = null
        myLocationLng.value = null
        // Points address suggestions at the pickup field.
        addressSuggestionTarget.value = "pickup"
        // Runs on every keystroke, even when the text ends up the same as before, so any edit
        // clears a computed estimate.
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
