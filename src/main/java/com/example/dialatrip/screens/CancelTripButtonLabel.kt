/*
 * Supplies the cancel-trip button's content as a composable lambda object whose label follows a
 * shared cancelling flag.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class CancelTripButtonLabel(
    private val isCancellingTrip: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading value here during composition subscribes the label to the flag, so flipping it
        // swaps Cancel and Wait.
        Text(
            if (isCancellingTrip.value) "Wait" else "Cancel",
            fontSize = 13.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1
        )
    }
}
