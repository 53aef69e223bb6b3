/*
 * Stores each edit to the Other description, then clears the validation error so that a stale
 * message disappears as soon as the user types.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class EmergencyCancelReasonPinDialogOtherDescriptionChange(private val otherDescription: MutableState<String>, private val validationError: MutableState<String>) :
Function1<String, Unit> {
    override fun invoke(it: String) {
        emergencyCancelReasonPinDialogSetOtherDescription(otherDescription, it)
        emergencyCancelReasonPinDialogSetValidationError(validationError, "")
    }
}
