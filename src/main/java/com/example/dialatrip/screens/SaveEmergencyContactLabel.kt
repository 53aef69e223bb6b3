/*
 * Composable label content for a save button laid out in a Row, whose text depends on the saving
 * flag.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveEmergencyContactLabel(
    private val isSavingEmergencyContact: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The label reads the state during composition, so it recomposes when the flag changes.
        Text(if (isSavingEmergencyContact.value) "Saving..." else "Save")
    }
}
