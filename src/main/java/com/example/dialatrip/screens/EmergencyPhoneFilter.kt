/*
 * Input callback for the emergency phone field.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class EmergencyPhoneFilter(
    private val emergencyContactPhone: MutableState<String>
) : (String) -> Unit {
    override fun invoke(
        it: String
    ) {
        // Keeps digits and plus signs anywhere in the text, then the first 20, so "+1 (555) 010"
        // becomes "+1555010".
        emergencyContactPhone.value =
            it.filter { character ->
                character.isDigit() || character == '+'
            }.take(20)
    }
}
