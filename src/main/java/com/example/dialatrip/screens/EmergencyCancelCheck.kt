/*
 * Asks SafetyApi for the passenger's emergency PIN status, then either opens the cancel dialog or
 * sets a message and opens the PIN-required dialog through the caller's state flags.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.SafetyApi

suspend fun checkEmergencyCancelPin(
    showEmergencyCancelDialog: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    showEmergencyPinRequiredDialog: MutableState<Boolean>
) {
    // A failed call becomes null through getOrNull, so it falls to the else branch exactly like a
    // missing PIN.
    val status = SafetyApi.getEmergencySafetyPinStatus("passenger").getOrNull()
    if (status?.hasCancelPin == true) {
        showEmergencyCancelDialog.value = true
    } else {
        statusMessage.value = "Emergency tracking is still active. Set your Emergency Cancel PIN in My Profile before cancelling."
        showEmergencyPinRequiredDialog.value = true
    }
}
