/*
 * Click handler that only closes the PIN-required dialog and leaves emergency state and prefs
 * unchanged.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class DismissEmergencyPinDialogAction(
    private val showEmergencyPinRequiredDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmergencyPinRequiredDialog.value = false
    }
}
