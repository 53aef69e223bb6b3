/*
 * Click handler for the share toggle that opens the disable or enable confirmation dialog, chosen
 * by the sharing flag captured at construction.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class ToggleShareTripAction(
    private val sharingEnabled: Boolean,
    private val isUpdatingShareState: MutableState<Boolean>,
    private val showDisableShareDialog: MutableState<Boolean>,
    private val showEnableShareDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Clicks are ignored while isUpdatingShareState is true, so no dialog opens during an
        // update.
        if (isUpdatingShareState.value) return
        if (sharingEnabled) {
            showDisableShareDialog.value = true
        } else {
            showEnableShareDialog.value = true
        }
    }
}
