/*
 * Callback that dismisses the missing-contact dialog by clearing its shared visibility flag, with
 * no other effect.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CloseMissingContactDialog(
    private val showEmergencyMissingContactDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke()    {
                        showEmergencyMissingContactDialog.value = false
                    }
}
