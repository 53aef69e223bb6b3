/*
 * Draws the 15 dp icon for the third pit stop field: a search glass while the stop is typed, a
 * place pin when it is picked on the map.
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

internal class PitStop3Icon(
    private val isTypingPitStop: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The image and its description both follow the same flag that PitStop3Tap uses to choose
        // between a lookup and a map pick.
        Icon(
            imageVector = if (isTypingPitStop) Icons.Default.Search else Icons.Default.Place,
            contentDescription = if (isTypingPitStop) "Search Pit Stop 3" else "Pick Pit Stop 3 On Map",
            modifier = Modifier.size(15.dp)
        )
    }
}
