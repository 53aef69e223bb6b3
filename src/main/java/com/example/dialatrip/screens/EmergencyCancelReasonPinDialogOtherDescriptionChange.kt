package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

internal class EmergencyCancelReasonPinDialogOtherDescriptionChange(private val otherDescription: MutableState<String>, private val validationError: MutableState<String>) :
Lambda<Unit>(1),
Function1<String, Unit> {
    override fun invoke(it: String) {
        // Stored exactly as typed, without trimming.
        emergencyCancelReasonPinDialogSetOtherDescription(otherDescription, it)
        // Any keystroke clears the shown error, whatever raised it.
        emergencyCancelReasonPinDialogSetValidationError(validationError, "")
    }
}
