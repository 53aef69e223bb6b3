/*
 * Wraps a shared Compose state flag as a no-argument callback that collapses the pit-stop count
 * menu.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class ClosePitStopCountMenu(
    private val pitStopCountMenuExpanded: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        pitStopCountMenuExpanded.value = false
    }
}
