/*
 * Input callback for the current PIN field, clearing the PIN status message on every change.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CurrentCancelPinFilter(
    private val currentEmergencyCancelPin: MutableState<String>,
    private val safetyPinStatusMessage: MutableState<String>
) : (String) -> Unit {
    override fun invoke(
        it: String
    ) {
        // Digits only, at most six, so "98-76-54-32" gives "987654".
        currentEmergencyCancelPin.value = it.filter(Char::isDigit).take(6)
        safetyPinStatusMessage.value = ""
    }
}
