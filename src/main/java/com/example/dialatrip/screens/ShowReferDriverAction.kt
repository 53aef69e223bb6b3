/*
 * A menu action that collapses the menu, then sets showReferDriverScreen to true so the
 * refer-driver view is shown.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class ShowReferDriverAction(
    private val menuExpanded: MutableState<Boolean>,
    private val showReferDriverScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setMenuExpanded(menuExpanded, false)
        setShowReferDriverScreen(showReferDriverScreen, true)
    }
}
