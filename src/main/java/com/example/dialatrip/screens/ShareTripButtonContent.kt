/*
 * Composable button content that renders ShareTripButtonLabel from a fixed sharing flag and the
 * live updating state.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShareTripButtonContent(
    private val sharingEnabled: Boolean,
    private val isUpdatingShareState: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading value here recomposes the label on updates, while sharingEnabled stays fixed for
        // each instance.
        ShareTripButtonLabel(sharingEnabled, isUpdatingShareState.value)
    }
}
