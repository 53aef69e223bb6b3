/*
 * Callback that hides the emergency confirmation dialog by clearing its shared visibility flag.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CloseEmergencyConfirmDialog(
    private val showEmergencyConfirmDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke()    {
                        showEmergencyConfirmDialog.value = false
                    }
}
