/*
 * Each call creates a new Compose MutableState holding "passenger", so separate calls never share
 * state.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedRequestTypeFactory : () -> MutableState<String> {
    override operator fun invoke(): MutableState<String> = mutableStateOf("passenger")

}
