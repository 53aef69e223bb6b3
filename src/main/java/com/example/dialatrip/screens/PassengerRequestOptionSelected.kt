/*
 * Handles a choice in the request type menu. It closes the menu and records the chosen type, and
 * also the passenger count when the option carries one. It then clears the route estimate and
 * route-refresh state through resetEstimateState. The steps run in a fixed order so the status
 * message can tell whether an estimate was lost.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

internal class PassengerRequestOptionSelected(
    private val option: PassengerRequestOption,
    private val requestTypeMenuExpanded: MutableState<Boolean>,
    private val selectedRequestType: MutableState<String>,
    private val selectedPassengerCount: MutableState<Int>,
    private val isRouteEstimated: MutableState<Boolean>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMinutes: MutableDoubleState,
    private val estimatedFare: MutableDoubleState,
    private val ratePerKmUsed: MutableDoubleState,
    private val lastPassengerRouteRefreshKey: MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: MutableState<Long>,
    private val mapView: MapView,
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        requestTypeMenuExpanded.value = false
        selectedRequestType.value = option.requestType
        // A null passengerCount leaves the previous count alone, so a count of 3 stays 3 after
        // choosing such an option.
        option.passengerCount?.let { selectedPassengerCount.value = it }
        // Read before the reset, because resetEstimateState is given isRouteEstimated and its
        // value afterwards can no longer show whether an estimate existed.
        val hadEstimate = isRouteEstimated.value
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
        // The prompt appears only when an estimate was cleared; otherwise statusMessage keeps its
        // current text. Choosing the same type again still resets.
        if (hadEstimate) {
                    statusMessage.value = "Request type changed. Tap Estimate to recalculate."
                }
    }
}
