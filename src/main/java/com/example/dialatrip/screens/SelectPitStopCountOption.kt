/*
 * Acts as the click callback for one pit-stop count option. It closes the count menu, stores the
 * chosen count, blanks the name and coordinates of every pit stop above that count, and then
 * resets the route estimate. The three checks cascade, so a lower count clears each higher slot.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

internal class SelectPitStopCountOption(
    private val option: PitStopCountOption,
    private val pitStopCountMenuExpanded: MutableState<Boolean>,
    private val selectedPitStopCount: MutableState<Int>,
    private val pitStop3: MutableState<String>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val pitStop2: MutableState<String>,
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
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
    private val mapView: MapView,
    private val statusMessage: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        pitStopCountMenuExpanded.value = false
        selectedPitStopCount.value = option.count

        // Clear the pit stops beyond the newly selected count
        if (option.count < 3) {
            pitStop3.value = ""
            pitStop3Lat.value = null
            pitStop3Lng.value = null
        }

        // The checks are independent and cumulative: with a count of 1, the first two blocks run,
        // clearing stops 3 and 2 while keeping stop 1.
        if (option.count < 2) {
            pitStop2.value = ""
            pitStop2Lat.value = null
            pitStop2Lng.value = null
        }

        // Runs for a count of 0 or below, which also clears the first stop; a count of 3 or more
        // skips all three blocks.
        if (option.count < 1) {
            pitStop.value = ""
            pitStopLat.value = null
            pitStopLng.value = null
        }

        // Captured before the reset call, because that call receives the same flag, and the
        // warning must reflect whether an estimate existed beforehand.
        val shouldWarnAboutRecalculating = isRouteEstimated.value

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

        // With no earlier estimate the status message is left unchanged, unlike the request type
        // menu, which always sets it.
        if (shouldWarnAboutRecalculating) {
            statusMessage.value = "Pit stop selection changed. Tap Estimate to recalculate."
        }
    }
}
