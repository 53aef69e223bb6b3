/*
 * Input callback for the new PIN field, clearing the PIN status message on every change.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class EmergencyCancelPinFilter(
    private val emergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(
        it: String
    ) {
        // Filtering runs before the six-character cap, so "a1b2" gives "12".
        emergencyCancelPin.value = it.filter(Char::isDigit).take(6)
        safetyPinStatusMessage.value = ""
    }
}
