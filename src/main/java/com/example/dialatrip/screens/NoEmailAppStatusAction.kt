/*
 * Callback that sets a fixed status message saying that no email app is available.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class NoEmailAppStatusAction(
    private val statusMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        statusMessage.value = "No email app available"
    }
}
