/*
 * Action object that hides the driver profile by clearing its shared visibility flag.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CloseDriverProfileAction(
    private val showDriverProfile: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDriverProfile.value = false
    }
}
