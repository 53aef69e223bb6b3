/*
 * Fills a dropdown column with one item per passenger request option. Choosing an item closes the
 * menu, records that option's request type and wipes any route estimate through
 * resetEstimateState, so a distance, fare or refresh tracking computed for the old type is not
 * kept. The caller owns every state holder passed in, and a status message prompts the user to
 * estimate again.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.osmdroid.views.MapView

@Composable
internal fun ColumnScope.PassengerRequestDropdownContent(
    requestTypeMenuExpanded: MutableState<Boolean>,
    selectedRequestType: MutableState<String>,
    selectedPassengerCount: MutableState<Int>,
    isRouteEstimated: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    ratePerKmUsed: MutableDoubleState,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    mapView: MapView,
    statusMessage: MutableState<String>
) {
    // Items appear in the iteration order of PassengerRequestOptions; the visible text comes from
    // menuLabel while the stored value is requestType, so the two need not match.
    PassengerRequestOptions.forEach { optionItem ->
        androidx.compose.material3.DropdownMenuItem(
            text = {
                Text(
                    text = optionItem.menuLabel,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            },
            onClick = {
                requestTypeMenuExpanded.value = false
                selectedRequestType.value = optionItem.requestType

                if (optionItem.requestType == "Single and Pickup") {
                    // Choosing the single pickup type forces the passenger count to 1; any other
                    // type keeps whatever count was already selected.
                    selectedPassengerCount.value = 1
                }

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
                statusMessage.value = "Transportation type selected. Tap Estimate to recalculate."
            }
        )
    }
}
