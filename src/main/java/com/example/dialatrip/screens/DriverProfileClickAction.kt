/*
 * Handles a click on a trip's driver entry. The first click with no loaded profile fetches the
 * driver's safety profile in the given scope; later clicks only toggle visibility. Results reach
 * the UI through shared Compose state: status message, profile, visibility and loading flag.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.TripsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DriverProfileClickAction(
    private val trip: TripsApi.TripItem,
    private val scope: CoroutineScope,
    private val statusMessage: MutableState<String>,
    private val showDriverProfile: MutableState<Boolean>,
    private val driverProfile: MutableState<com.example.dialatrip.DriverProfileApi.DriverSafetyProfile?>,
    private val isLoadingDriverProfile: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val driverEmail = trip.driverEmail
        // A missing or blank driver email only sets a status message and skips the fetch.
        if (driverEmail.isNullOrBlank()) {
            statusMessage.value = "Driver info not available yet"
        } else if (!showDriverProfile.value && driverProfile.value == null) {
            // The profile is fetched only once; later clicks just toggle its visibility
            isLoadingDriverProfile.value = true
            // The loading flag is set before the launch and cleared after either outcome, so it
            // covers the whole request.
            scope.launch {
                DriverProfileApi
                    .getDriverSafetyProfile(driverEmail)
                    .onSuccess { profile ->
                        driverProfile.value = profile
                        showDriverProfile.value = true
                        // The panel opens even when the profile comes back null; a non-null
                        // profile clears the status message.
                        statusMessage.value = profile?.run { "" } ?: "Driver profile not found"
                    }
                    .onFailure { error ->
                        statusMessage.value = error.message ?: "Failed to load driver profile"
                    }
                isLoadingDriverProfile.value = false
            }
        } else {
            // After a failed fetch the profile stays null and the panel hidden, so the next click
            // retries the request.
            showDriverProfile.value = showDriverProfile.value.not()
        }
    }
}
