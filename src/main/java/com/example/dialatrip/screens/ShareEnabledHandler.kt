/*
 * A completion callback for turning trip sharing on that posts a status message and ends the
 * in-progress share update.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi

internal class ShareEnabledHandler(
    private val statusMessage: MutableState<String>,
    private val isUpdatingShareState: MutableState<Boolean>
) : (TripsApi.TripItem?) -> Unit {
    /**
     * The trip argument is not used.
     */
    override fun invoke(trip: TripsApi.TripItem?) {
        statusMessage.value = "Trip sharing enabled"
        isUpdatingShareState.value = false
    }
}
