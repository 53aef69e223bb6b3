/*
 * Performs the same Other submission as the keyboard variant, but as a no-argument callback. It
 * reads the description from state at call time and passes it along with the fixed reason Other.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class EmergencyCancelReasonPinDialogOtherSubmit(private val otherDescription: MutableState<String>, private val keyboardController: SoftwareKeyboardController?, private val focusManager: FocusManager, private val onSubmit: (String, String, String) -> Unit, private val pin: MutableState<String>, private val validationError: MutableState<String>, private val showReasonPopup: MutableState<Boolean>) :
Function0<Unit> {
    override fun invoke() {
        // Both Other paths build an identical argument list, so any change to how Other is
        // submitted has to be made in both classes.
        emergencyCancelReasonPinDialogSubmitReason(keyboardController, focusManager, onSubmit, pin, validationError, showReasonPopup, "Other", emergencyCancelReasonPinDialogGetOtherDescription(otherDescription))
    }
}
