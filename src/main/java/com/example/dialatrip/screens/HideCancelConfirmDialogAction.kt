/*
 * Callback that only closes the cancel-confirm dialog, without starting or stopping a cancel.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class HideCancelConfirmDialogAction(
    private val showCancelConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCancelConfirmDialog.value = false
    }
}
