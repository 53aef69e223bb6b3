/*
 * Draws the 15 dp icon for the Pit Stop 2 control: a search glass when typing is on and a place
 * pin otherwise.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PitStop2Icon(
    private val isTypingPitStop: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description follows the same flag, so accessibility services announce the
        // action the matching click performs.
        Icon(
            imageVector = if (isTypingPitStop) Icons.Filled.Search else Icons.Filled.Place,
            contentDescription = if (isTypingPitStop) "Search Pit Stop 2" else "Pick Pit Stop 2 On Map",
            modifier = Modifier.size(15.dp)
        )
    }
}
