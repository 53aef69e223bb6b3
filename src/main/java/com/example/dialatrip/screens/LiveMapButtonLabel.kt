/*
 * Renders the bold, one-line text of the live map action button. The label is picked from four
 * shared state flags, so it follows the estimate and request steps.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class LiveMapButtonLabel(
    private val isEstimatingRoute: MutableState<Boolean>,
    private val isRequestingTrip: MutableState<Boolean>,
    private val tripRequested: MutableState<Boolean>,
    private val isRouteEstimated: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = when {
                isEstimatingRoute.value -> "Estimating..."
                isRequestingTrip.value -> "Requesting..."
                tripRequested.value -> "Requested"
                isRouteEstimated.value -> "Request"
                else -> "Estimate"
            },
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
