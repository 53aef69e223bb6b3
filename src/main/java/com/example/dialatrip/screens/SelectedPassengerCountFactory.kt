/*
 * Each call creates a new Compose MutableState holding 1, so separate calls never share state.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedPassengerCountFactory : () -> MutableState<Int> {
    override operator fun invoke(): MutableState<Int> = mutableStateOf(1)

}
