/*
 * A menu action for items with nothing behind them yet. It collapses the menu, then shows a short
 * Coming Soon toast.
 */
package com.example.dialatrip.screens

import android.widget.Toast

import androidx.compose.runtime.MutableState

internal class ShowComingSoonAction(
    private val context: android.content.Context,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setMenuExpanded(menuExpanded, false)
        Toast.makeText(context, "Coming Soon!", Toast.LENGTH_SHORT).show()
    }
}
