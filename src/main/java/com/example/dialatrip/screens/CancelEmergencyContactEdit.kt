/*
 * Leaves emergency contact edit mode without saving, as a no-argument callback that also clears
 * the status message.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CancelEmergencyContactEdit(
    private val savedEmergencyContactPhone: MutableState<String>,
    private val emergencyContactPhone: MutableState<String>,
    private val isEditingEmergencyContact: MutableState<Boolean>,
    private val emergencyStatusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Restores the saved number, which discards whatever was typed during the edit.
        emergencyContactPhone.value = savedEmergencyContactPhone.value
        isEditingEmergencyContact.value = false
        emergencyStatusMessage.value = ""
    }
}
