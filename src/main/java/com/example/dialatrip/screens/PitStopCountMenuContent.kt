/*
 * Renders the items of the pit-stop count dropdown inside a menu's column. The class holds no
 * state of its own. It keeps the menu, pit-stop, estimate, route-refresh, map and status objects
 * passed to its constructor, and hands all of them, plus one option, to a SelectPitStopCountOption
 * for each item, which serves as that item's click handler. Each item's label comes from
 * PitStopCountOptionLabel for the same option, so the text and the handler match. Only references
 * are stored, so each handler receives the caller's own state objects.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import org.osmdroid.views.MapView

/** Items of the pit-stop count dropdown, one per entry of [PitStopCountOptions]. */
internal class PitStopCountMenuContent(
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
) {
    /**
     * Operator invoke lets an instance be called like a function from composable code. It must run
     * during composition because DropdownMenuItem is composable.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        // Items appear in the iteration order of PitStopCountOptions, one per entry. An empty
        // collection yields a menu with no items.
        for (option in PitStopCountOptions) {
            // A new SelectPitStopCountOption is built for each option on every recomposition. It is
            // passed straight to onClick, so it must be callable with no arguments. It receives
            // every pit-stop and estimate state it may change.
            DropdownMenuItem(
                text = { PitStopCountOptionLabel(option) },
                onClick = SelectPitStopCountOption(
                    option,
                    pitStopCountMenuExpanded,
                    selectedPitStopCount,
                    pitStop3,
                    pitStop3Lat,
                    pitStop3Lng,
                    pitStop2,
                    pitStop2Lat,
                    pitStop2Lng,
                    pitStop,
                    pitStopLat,
                    pitStopLng,
                    isRouteEstimated,
                    estimatedDistanceKm,
                    estimatedDurationMinutes,
                    estimatedFare,
                    ratePerKmUsed,
                    lastPassengerRouteRefreshKey,
                    lastPassengerRouteDriverLat,
                    lastPassengerRouteDriverLng,
                    lastPassengerRouteRefreshAtMs,
                    mapView,
                    statusMessage
                )
            )
        }
    }
}
