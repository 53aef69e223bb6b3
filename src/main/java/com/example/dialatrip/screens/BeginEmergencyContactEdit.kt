/*
 * Enters emergency contact edit mode as a no-argument callback, and clears the focus target and
 * the status message on the way in.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class BeginEmergencyContactEdit(
    private val emergencyProfileFocusTarget: MutableState<String>,
    private val savedEmergencyContactPhone: MutableState<String>,
    private val emergencyContactPhone: MutableState<String>,
    private val isEditingEmergencyContact: MutableState<Boolean>,
    private val emergencyStatusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        emergencyProfileFocusTarget.value = ""
        // Copies the saved number into the editable field, so each edit starts from the stored
        // value.
        emergencyContactPhone.value = savedEmergencyContactPhone.value
        isEditingEmergencyContact.value = true
        emergencyStatusMessage.value = ""
    }
}
