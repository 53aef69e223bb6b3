/*
 * Callback that only closes the exit dialog and leaves the activity running.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class HideExitDialogAction(
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
    }
}
