/*
 * Draws the eye icon of a password field, reading a MutableState<Boolean> so that a change to that
 * state recomposes it.
 */
package com.example.dialatrip.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>
) {
@Composable
operator fun invoke() {
    Icon(
        imageVector = if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = "Toggle password"
    )
}
}
