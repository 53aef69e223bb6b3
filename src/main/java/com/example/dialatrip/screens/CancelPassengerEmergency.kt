/*
 * Cancels the passenger's active emergency through SafetyApi and copies the outcome into Compose
 * state. It hides the keyboard, marks the request as in progress, then either clears the active
 * emergency from memory and from the prefs, or handles the failure. On failure it either sends the
 * user towards PIN setup or shows the error text.
 */
package com.example.dialatrip.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.example.dialatrip.SafetyApi

internal suspend fun cancelPassengerEmergency(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    emergencyId: String,
    reason: String,
    otherDescription: String,
    pin: String,
    isCancellingEmergency: MutableState<Boolean>,
    emergencyPrefs: SharedPreferences,
    activeEmergencyEventId: MutableState<String?>,
    activeEmergencyTrackingUntilMs: MutableState<Long>,
    showEmergencyCancelDialog: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    showEmergencyPinRequiredDialog: MutableState<Boolean>
) {
    keyboardController?.hide()
    focusManager.clearFocus()
    // Set before the suspending call and cleared as soon as it returns, before either result
    // branch runs.
    isCancellingEmergency.value = true
    val result = SafetyApi.cancelEmergencyEvent(
        emergencyId,
        "passenger",
        reason,
        otherDescription,
        pin
    )
    isCancellingEmergency.value = false
    result.onSuccess {
        activeEmergencyEventId.value = null
        activeEmergencyTrackingUntilMs.value = 0L
        // These are the same keys OpenEmergencyPinSetupAction writes, so this drops the saved copy
        // as well as the in-memory one.
        emergencyPrefs.edit()
            .remove("passenger_active_emergency_id")
            .remove("passenger_active_emergency_until_ms")
            .apply()
        showEmergencyCancelDialog.value = false
        statusMessage.value = "Emergency cancelled"
    }.onFailure { error ->
        val message = error.message.orEmpty()
        // A missing PIN is detected by matching text in the error message, ignoring case. The
        // cancel dialog closes and the PIN-required dialog opens, and the tracking state stays as
        // it was.
        if (message.contains("PIN not set", ignoreCase = true)) {
            showEmergencyCancelDialog.value = false
            statusMessage.value = "Emergency tracking is still active. Set your Emergency Cancel PIN in My Profile before cancelling."
            showEmergencyPinRequiredDialog.value = true
        } else {
            // A null or blank message falls back to a fixed text, and the cancel dialog stays
            // open.
            statusMessage.value = message.ifBlank { "Emergency cancellation failed" }
        }
    }
}
