/*
 * Click handler that flips a shared password-visibility flag each time it is invoked.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(
    private val passwordVisible: MutableState<Boolean>
) : () -> Unit {
override fun invoke() {
    passwordVisible.value = !passwordVisible.value
}
}
