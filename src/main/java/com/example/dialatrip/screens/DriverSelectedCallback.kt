/*
 * Sets the status text after a driver is chosen, adding a waiting note when no trip is returned.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi

internal class DriverSelectedCallback(
    private val statusMessage: MutableState<String>
) : (TripsApi.TripItem?) -> Unit {
    override fun invoke(trip: TripsApi.TripItem?) {
        statusMessage.value = if (trip != null) "Driver selected" else "Driver selected. Waiting for trip update..."
    }
}
