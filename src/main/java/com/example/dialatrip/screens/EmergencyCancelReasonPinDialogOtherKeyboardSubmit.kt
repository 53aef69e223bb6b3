/*
 * Submits the Other reason from the description field's keyboard action. It pairs the fixed reason
 * Other with the current description and hands both to the shared submit routine.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class EmergencyCancelReasonPinDialogOtherKeyboardSubmit(private val otherDescription: MutableState<String>, private val keyboardController: SoftwareKeyboardController?, private val focusManager: FocusManager, private val onSubmit: (String, String, String) -> Unit, private val pin: MutableState<String>, private val validationError: MutableState<String>, private val showReasonPopup: MutableState<Boolean>) :
Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        // The description is read inside invoke rather than at construction, so text typed after
        // this object was built is still sent. The scope argument is unused.
        emergencyCancelReasonPinDialogSubmitReason(keyboardController, focusManager, onSubmit, pin, validationError, showReasonPopup, "Other", emergencyCancelReasonPinDialogGetOtherDescription(otherDescription))
    }
}
