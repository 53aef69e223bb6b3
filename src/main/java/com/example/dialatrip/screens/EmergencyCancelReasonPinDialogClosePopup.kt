/*
 * Hides the reason popup by writing false into the shared showReasonPopup state.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class EmergencyCancelReasonPinDialogClosePopup(private val showReasonPopup: MutableState<Boolean>) :
Function0<Unit> {
    override fun invoke() {
        emergencyCancelReasonPinDialogSetShowReasonPopup(showReasonPopup, false)
    }
}
