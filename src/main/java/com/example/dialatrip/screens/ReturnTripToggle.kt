/*
 * Serves as a no-argument click handler, since implementing Function0 lets an instance be passed
 * wherever a () -> Unit is expected. Each call inverts the return-trip flag, hands all estimate,
 * route-refresh and map state to resetEstimateState, and then may set a status hint.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

/** Flips the return-trip flag and discards any existing route estimate. */
internal class ReturnTripToggle(
    private val isReturnTrip: MutableState<Boolean>,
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
) : Function0<Unit> {
    override fun invoke() {
        // Example: false becomes true, and a second call returns it to false, while the estimate
        // stays reset.
        isReturnTrip.value = !isReturnTrip.value
        // Read before the reset clears it, so the hint only appears if an estimate was shown.
        val wasEstimated = isRouteEstimated.value
        // Runs after the flip on every call, whether or not an estimate existed.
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
        if (wasEstimated) {
            // Otherwise statusMessage keeps whatever text it already had.
            statusMessage.value = "Return changed. Tap Estimate to recalculate."
        }
    }
}
