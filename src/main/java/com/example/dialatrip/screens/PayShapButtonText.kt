/*
 * Label for the PayShap button, placed in a Row. It switches to a saving text while the shared
 * busy flag shows a payment confirmation is being recorded.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PayShapButtonText(isMarkingDriverPaymentPaid: MutableState<Boolean>) {
    Text(
        text = if (isMarkingDriverPaymentPaid.value) "Saving..." else "PayShap",
        fontSize = 12.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
