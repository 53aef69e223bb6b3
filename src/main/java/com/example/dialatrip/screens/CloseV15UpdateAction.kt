/*
 * Wraps the shared dialog-closing helper as a no-argument callback that carries the update
 * dialog's preferences and visibility state.
 */
package com.example.dialatrip.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class CloseV15UpdateAction(
    private val v15UpdatePrefs: SharedPreferences,
    private val showV15UpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeV15UpdateDialog(
            v15UpdatePrefs,
            showV15UpdateDialog
        )
    }
}
