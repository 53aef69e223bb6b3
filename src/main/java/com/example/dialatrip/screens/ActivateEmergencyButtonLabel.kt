/*
 * Shows the activate-button text from the shared activating flag, so the label shows progress
 * while the emergency action runs and returns once it clears.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ActivateEmergencyButtonLabel(
    private val isActivatingEmergencyState: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Label() { Text(
        if (isActivatingEmergencyState.value) {
            "Preparing..."
        } else {
            "Activate"
        }
    ) 
    }
}
