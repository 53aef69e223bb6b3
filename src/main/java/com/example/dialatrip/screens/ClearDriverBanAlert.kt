/*
 * Invoked with no arguments, it clears the driver-ban safety alert by nulling its trip id and
 * blanking its message.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class ClearDriverBanAlert(
    private val driverBanSafetyAlertTripId: MutableState<String?>,
    private val driverBanSafetyAlertMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        driverBanSafetyAlertTripId.value = null
        driverBanSafetyAlertMessage.value = ""
    }
}
