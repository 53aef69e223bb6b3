/*
 * Handles a click on the sharing toggle. It opens the disable dialog if sharing was enabled when
 * built, else the enable dialog, and ignores clicks while a share update is running.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class ShareToggleAction(
    private val sharingEnabled: Boolean,
    private val isUpdatingShareState: MutableState<Boolean>,
    private val showDisableShareDialog: MutableState<Boolean>,
    private val showEnableShareDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!isUpdatingShareState.value) {
            if (sharingEnabled) {
                showDisableShareDialog.value = true
            } else {
                showEnableShareDialog.value = true
            }
        }
    }
}
