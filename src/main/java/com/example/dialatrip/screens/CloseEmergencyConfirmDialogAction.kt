/*
 * Hides the emergency confirm dialog by clearing its visibility flag, without touching the
 * activation state.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CloseEmergencyConfirmDialogAction(
    private val showEmergencyConfirmDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmergencyConfirmDialogState.value = false
    }
}
