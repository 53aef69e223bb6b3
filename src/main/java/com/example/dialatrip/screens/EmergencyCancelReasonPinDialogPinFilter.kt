/*
 * Normalises each PIN edit before storing it, and clears the validation error on every change.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class EmergencyCancelReasonPinDialogPinFilter(private val pin: MutableState<String>, private val validationError: MutableState<String>) :
Function1<String, Unit> {
    override fun invoke(value: String) {
        // Keep only digits, at most six of them
        val digits = value.filter { it.isDigit() }.take(6)
        // For example, input "12a34-567" becomes "123456". Filtering runs before truncation, so
        // non-digits never use up any of the six slots.
        emergencyCancelReasonPinDialogSetPin(pin, digits)
        emergencyCancelReasonPinDialogSetValidationError(validationError, "")
    }
}
