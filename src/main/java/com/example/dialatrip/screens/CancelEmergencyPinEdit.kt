/*
 * Leaves emergency PIN edit mode without saving, as a no-argument callback.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CancelEmergencyPinEdit(
    private val currentEmergencyCancelPin: MutableState<String>,
    private val emergencyCancelPin: MutableState<String>,
    private val confirmEmergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>,
    private val isEditingEmergencyPin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // All three PIN fields and the status message are emptied, so no typed digits stay held in
        // state after editing ends.
        currentEmergencyCancelPin.value = ""
        emergencyCancelPin.value = ""
        confirmEmergencyCancelPin.value = ""
        safetyPinStatusMessage.value = ""
        isEditingEmergencyPin.value = false
    }
}
