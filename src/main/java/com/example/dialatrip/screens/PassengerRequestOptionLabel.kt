/*
 * Draws one request-type menu entry as 12sp semibold text showing its option's menuLabel, with no
 * state or click handling of its own.
 */
package com.example.dialatrip.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class PassengerRequestOptionLabel(
    private val option: PassengerRequestOption
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = option.menuLabel,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
