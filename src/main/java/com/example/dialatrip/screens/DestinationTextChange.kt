package com.example.dialatrip.screens

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

/**
 * Value change of the destination field: stores the text, drops the old
 * destination coordinates and the current estimate.
 */
internal class DestinationTextChange(
    private val myDestinationDelegate: MutableState<String>,
    private val destinationLatDelegate: MutableState<Double?>,
    private val destinationLngDelegate: MutableState<Double?>,
    private val addressSuggestionTargetDelegate: MutableState<String?>,
    private val isRouteEstimatedDelegate: MutableState<Boolean>,
    private val estimatedDistanceKmDelegate: MutableDoubleState,
    private val estimatedDurationMinutesDelegate: MutableDoubleState,
    private val estimatedFareDelegate: MutableDoubleState,
    private val ratePerKmUsedDelegate: MutableDoubleState,
    private val lastPassengerRouteRefreshKeyDelegate: MutableState<String>,
    private val lastPassengerRouteDriverLatDelegate: MutableDoubleState,
    private val lastPassengerRouteDriverLngDelegate: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMsDelegate: MutableState<Long>,
    private val mapView: org.osmdroid.views.MapView
) : (String) -> Unit {
    /**
     * Every edit invalidates the stored destination; it has coordinates again only after a new
     * lookup.
     */
    override fun invoke(text: String) {
        myDestinationDelegate.value = requestFieldStoredValue(text)
        // Both coordinates are nulled so stale values never pair with the new text.
        destinationLatDelegate.value = null
        destinationLngDelegate.value = null
        // Points address suggestions at the destination field.
        addressSuggestionTargetDelegate.value = "destination"
        // The estimate was computed for the old destination, so it is cleared as well.
        resetEstimateState(
            isRouteEstimatedDelegate,
            estimatedDistanceKmDelegate,
            estimatedDurationMinutesDelegate,
            estimatedFareDelegate,
            ratePerKmUsedDelegate,
            lastPassengerRouteRefreshKeyDelegate,
            lastPassengerRouteDriverLatDelegate,
            lastPassengerRouteDriverLngDelegate,
            lastPassengerRouteRefreshAtMsDelegate,
            mapView
        )
    }

}
