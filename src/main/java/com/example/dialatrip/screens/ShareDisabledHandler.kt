/*
 * A completion callback for turning trip sharing off that posts a status message and ends the
 * in-progress share update.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi

internal class ShareDisabledHandler(
    private val statusMessage: MutableState<String>,
    private val isUpdatingShareState: MutableState<Boolean>
) : (TripsApi.TripItem?) -> Unit {
    /**
     * The trip argument is not used.
     */
    override fun invoke(trip: TripsApi.TripItem?) {
        statusMessage.value = "Trip sharing disabled"
        isUpdatingShareState.value = false
    }
}
