/*
 * A callback that hides the driver profile by setting its shared visibility flag to false.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class LiveMapCloseDriverProfile(
    private val showDriverProfile: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDriverProfile.value = false
    }
}
