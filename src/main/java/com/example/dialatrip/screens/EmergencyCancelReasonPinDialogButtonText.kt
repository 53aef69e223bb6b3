/*
 * Supplies the row-scoped label for the cancel button, which switches to a progress wording while
 * a submission runs.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class EmergencyCancelReasonPinDialogButtonText(private val isSubmitting: Boolean) :
@Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The row scope is unused, and only isSubmitting chooses between the two fixed labels.
        Text(if (isSubmitting) "Cancelling..." else "Cancel Emergency")
    }
}
