package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

/**
 * Shows the progress label while isSubmitting is true, otherwise the action label.
 */
internal class EmergencyCancelReasonPinDialogButtonText(private val isSubmitting: Boolean) :
Lambda<Unit>(3),
Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        Text(if (isSubmitting) "Cancelling..." else "Cancel Emergency")
    }
}
