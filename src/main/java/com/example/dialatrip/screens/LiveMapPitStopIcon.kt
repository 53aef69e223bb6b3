/*
 * Draws the 15 dp glyph inside the Pit Stop 1 button: a search icon when the flag says typed text
 * is pending, a place pin otherwise. Each glyph has a matching description read out by
 * accessibility services.
 */
package com.example.dialatrip.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

internal class LiveMapPitStopIcon(
    private val isTypingPitStop: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isTypingPitStop) Icons.Default.Search else Icons.Default.Place,
            contentDescription = if (isTypingPitStop) "Search Pit Stop 1" else "Pick Pit Stop 1 On Map",
            modifier = Modifier.size(15.dp)
        )
    }
}
