/*
 * Draws the small bold label for the cash payment button, showing a saving text while the shared
 * in-progress flag is set.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.CashButtonLabel(
    isMarkingDriverPaymentPaid: MutableState<Boolean>
) {
    // The label changes whenever that flag changes.
    Text(
        text = if (isMarkingDriverPaymentPaid.value) {
            "Saving..."
        } else {
            "Cash"
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
