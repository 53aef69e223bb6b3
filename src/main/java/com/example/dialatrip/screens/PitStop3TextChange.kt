/*
 * Runs on every edit of the Pit Stop 3 text field as a (String) -> Unit callback. It stores the
 * processed text, drops the stop's old coordinates, points address suggestions at this field and
 * resets the route estimate. The coordinates stay null until other code sets them again, for
 * example PitStop3KeyboardAction after a successful lookup.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

class PitStop3TextChange(
    private val pitStop3: MutableState<String>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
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
    private val  mapView: MapView
) : (String) -> Unit {
    override fun invoke(text: String) {
       // The stored value is what requestFieldStoredValue returns, not necessarily the raw text
       // that was typed.
       pitStop3.value = requestFieldStoredValue(text)
                // Edited text invalidates the previously geocoded position
                pitStop3Lat.value = null
                pitStop3Lng.value = null
                // Marks this field as the one address suggestions are for, using the key
                // "pit_stop_3".
                addressSuggestionTarget.value = "pit_stop_3"
                // Because this runs on every keystroke, any earlier estimate is discarded as soon
                // as the text changes.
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
