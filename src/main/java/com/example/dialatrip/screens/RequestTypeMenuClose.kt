/*
 * Closes the request type menu by setting the shared expanded flag to false; repeated calls change
 * nothing further.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class RequestTypeMenuClose(
    private val requestTypeMenuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        requestTypeMenuExpanded.value = false
    }
}
