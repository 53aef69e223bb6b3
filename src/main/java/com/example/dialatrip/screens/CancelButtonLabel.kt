/*
 * Shows the cancel button's text, which reads Cancel normally and Wait while isCancellingTrip is
 * true.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CancelButtonLabel(isCancellingTrip: MutableState<Boolean>) {
    // Reading .value here makes this composable recompose whenever the flag flips, and maxLines =
    // 1 keeps the label on a single line.
    Text(
        text = if (isCancellingTrip.value) "Wait" else "Cancel",
        fontSize = 16.sp,
        fontWeight = FontWeight.ExtraBold,
        textAlign = TextAlign.Center,
        maxLines = 1
    )
}
