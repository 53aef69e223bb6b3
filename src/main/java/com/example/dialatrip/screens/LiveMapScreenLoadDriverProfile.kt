/*
 * Fetches the assigned driver's safety profile and turns the returned Result into screen state.
 * Success stores the profile and a status text, failure logs the error and shows its message, and
 * the loading flag is cleared afterwards.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.DriverProfileApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun liveMapScreenLoadDriverProfile(assignedDriverEmail: String, driverProfile: MutableState<DriverProfileApi.DriverSafetyProfile?>, statusMessage: MutableState<String>, scope: CoroutineScope, isLoadingDriverProfile: MutableState<Boolean>) {
    val response = DriverProfileApi.getDriverSafetyProfile(assignedDriverEmail)
    val profile = response.getOrNull()
    // A successful Result can still hold null. In that case the profile state becomes null and the
    // status reads "Driver profile not found".
    if (response.isSuccess) {
        liveMapScreenSetDriverProfile(driverProfile, profile)
        liveMapScreenSetStatusMessage(statusMessage, if (profile == null) "Driver profile not found" else "")
    }
    val error = response.exceptionOrNull()
    // A Result is either a success or a failure, so only one of the two blocks runs for a given
    // response.
    if (error != null) {
        liveMapScreenLogPassengerScreenFailure(scope, "load_driver_profile", error)
        liveMapScreenSetStatusMessage(statusMessage, error.message ?: "Failed to load driver profile")
    }
    // This runs after both branches, so the loading flag ends up false after either outcome.
    liveMapScreenSetIsLoadingDriverProfile(isLoadingDriverProfile, false)
}
