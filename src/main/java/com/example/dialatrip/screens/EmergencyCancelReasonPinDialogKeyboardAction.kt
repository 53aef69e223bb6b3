/*
 * Adapts a keyboard action on the PIN dialog to the shared
 * emergencyCancelReasonPinDialogOpenReasonPopup routine. It holds references to all the dialog
 * state that the routine needs and forwards them when the action key fires.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class EmergencyCancelReasonPinDialogKeyboardAction(private val keyboardController: SoftwareKeyboardController?, private val focusManager: FocusManager, private val pin: MutableState<String>, private val validationError: MutableState<String>, private val selectedReason: MutableState<String>, private val otherDescription: MutableState<String>, private val showReasonPopup: MutableState<Boolean>) :
Function1<KeyboardActionScope, Unit> {
    override fun invoke(scope: KeyboardActionScope) {
        // The KeyboardActionScope is ignored. The seven captured references are passed on
        // unchanged, so the helper works on the same state objects the dialog holds.
        emergencyCancelReasonPinDialogOpenReasonPopup(keyboardController, focusManager, pin, validationError, selectedReason, otherDescription, showReasonPopup)
    }
}
