/*
 * Save-button handler for the emergency contact. It ignores clicks while a save is in progress and
 * reports an empty number through the status message. Otherwise it only opens the confirmation
 * dialog.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class SaveEmergencyContactClick(
    private val isSavingEmergencyContact: MutableState<Boolean>,
    private val emergencyContactPhone: MutableState<String>,
    private val emergencyStatusMessage: MutableState<String>,
    private val showConfirmEmergencyContactDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isSavingEmergencyContact.value) {
            return
        }

        if (emergencyContactPhone.value.trim().isBlank()) {
            emergencyStatusMessage.value = "Enter an emergency contact number"
            return
        }

        showConfirmEmergencyContactDialog.value = true
    }
}
