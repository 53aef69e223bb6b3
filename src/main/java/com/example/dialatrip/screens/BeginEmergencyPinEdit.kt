/*
 * Enters emergency PIN edit mode as a no-argument callback, emptying the focus target, all three
 * PIN fields and the PIN status message before setting the edit flag.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class BeginEmergencyPinEdit(
    private val emergencyProfileFocusTarget: MutableState<String>,
    private val currentEmergencyCancelPin: MutableState<String>,
    private val emergencyCancelPin: MutableState<String>,
    private val confirmEmergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>,
    private val isEditingEmergencyPin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        emergencyProfileFocusTarget.value = ""
        // No PIN typed in an earlier edit carries into a new one.
        currentEmergencyCancelPin.value = ""
        emergencyCancelPin.value = ""
        confirmEmergencyCancelPin.value = ""
        safetyPinStatusMessage.value = ""
        isEditingEmergencyPin.value = true
    }
}
