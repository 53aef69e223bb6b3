/*
 * Renders a pit-stop count option's label as small semibold text, the same styling the passenger
 * request menu items use.
 */
package com.example.dialatrip.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun PitStopCountOptionLabel(
    option: PitStopCountOption
) {
    Text(
        text = option.label,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}
