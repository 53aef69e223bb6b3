/*
 * Handles a choice from the reason list. It records the reason as selected and clears the error,
 * then submits straight away for every reason except Other, which must wait for a description.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class EmergencyCancelReasonPinDialogReasonSelect(private val reason: String, private val selectedReason: MutableState<String>, private val validationError: MutableState<String>, private val keyboardController: SoftwareKeyboardController?, private val focusManager: FocusManager, private val onSubmit: (String, String, String) -> Unit, private val pin: MutableState<String>, private val showReasonPopup: MutableState<Boolean>) :
Function0<Unit> {
    override fun invoke() {
        // The selection is stored for every reason, including Other, so the chosen value is set
        // even when no submit follows.
        emergencyCancelReasonPinDialogSetSelectedReason(selectedReason, reason)
        // The error is cleared before the submit call, so a message set during submission is not
        // wiped afterwards. The comparison with "Other" is exact and case-sensitive.
        emergencyCancelReasonPinDialogSetValidationError(validationError, "")
        // "Other" waits for a description before submitting
        if (reason != "Other") emergencyCancelReasonPinDialogSubmitReason(keyboardController, focusManager, onSubmit, pin, validationError, showReasonPopup, reason)
    }
}
