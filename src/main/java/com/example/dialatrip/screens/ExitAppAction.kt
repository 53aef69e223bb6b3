/*
 * Hides the exit dialog and finishes the activity; with a null activity only the dialog closes.
 */
package com.example.dialatrip.screens

import android.app.Activity
import androidx.compose.runtime.MutableState

internal class ExitAppAction(
    private val activity: Activity?,
    private val showExitDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        activity?.finish()
    }
}
