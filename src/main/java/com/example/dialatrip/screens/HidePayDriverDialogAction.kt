/*
 * Callback that hides the pay driver dialog by clearing its shared visibility flag.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class HidePayDriverDialogAction(
    private val showPayDriverDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPayDriverDialog.value = false
    }
}
