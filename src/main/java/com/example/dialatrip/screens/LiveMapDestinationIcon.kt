/*
 * Draws the leading icon for the destination field from a flag fixed at construction. A search
 * glyph is shown while typing, otherwise a place glyph.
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

internal class LiveMapDestinationIcon(
    private val isTypingDestination: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The content description switches along with the glyph, so screen readers announce the
        // current action.
        Icon(
            imageVector = if (isTypingDestination) Icons.Default.Search else Icons.Default.Place,
            contentDescription = if (isTypingDestination) "Search Destination" else "Pick Destination On Map",
            modifier = Modifier.size(15.dp)
        )
    }
}
