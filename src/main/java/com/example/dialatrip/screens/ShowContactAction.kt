/*
 * A menu action that collapses the menu and sets showContactScreen to true so the UI state shows
 * the contact view.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class ShowContactAction(
    private val menuExpanded: MutableState<Boolean>,
    private val showContactScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setMenuExpanded(menuExpanded, false)
        setShowContactScreen(showContactScreen, true)
    }
}
