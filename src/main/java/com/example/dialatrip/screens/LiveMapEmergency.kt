/*
 * Holds helpers for the live-map emergency flow and its two-step cancel dialog. In the dialog, the
 * PIN step validates length through emergencyCancelReasonPinDialogOpenReasonPopup, which clears
 * earlier choices and flips showReasonPopup. The reason step then goes through
 * emergencyCancelReasonPinDialogSubmitReason, which calls onSubmit(reason, description, pin). All
 * dialog state is remembered MutableState created inside the composable and passed by reference to
 * its handler objects and helper functions, so those handlers change what the dialog renders.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.example.dialatrip.PassengerProfileApi
import java.net.URLEncoder

internal val EmergencyCancelReasons = listOf("False alarm", "I am safe now", "Pressed by mistake", "Other")

// Opens a WhatsApp chat with the contact, the message typed in; throws when nothing can open it
internal fun Context.openWhatsAppEmergencyMessage(phone: String, message: String) {
    // Keeps only digits, so "+1 (234) 56" becomes "123456".
    val digits = phone.filter { it.isDigit() }
    // The message is percent-encoded as UTF-8, so characters like & or ? cannot break the query.
    // URLEncoder writes spaces as "+".
    val uri = Uri.parse("https://wa.me/$digits?text=${URLEncoder.encode(message, "UTF-8")}")
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context.
    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * A null profile, or one with both names null, joins to "" and yields the fallback. A firstName of
 * " Ann " with a null surname gives "Ann".
 */
internal fun PassengerProfileApi.PassengerProfile?.compactPassengerProfileName(fallback: String): String =
    listOfNotNull(this?.firstName, this?.surname).joinToString(" ").compactPersonName(fallback)

// Trimmed, with single spaces between the words
internal fun String?.compactPersonName(fallback: String): String =
    this?.trim()?.split(Regex("\\s+"))?.joinToString(" ")?.takeIf { it.isNotBlank() } ?: fallback

// The v1.5 notice shows once: closing it by either button marks it seen
internal fun closeV15UpdateDialog(v15UpdatePrefs: SharedPreferences, showV15UpdateDialog: MutableState<Boolean>) {
    // apply() saves asynchronously, while the dialog hides at once through the state below.
    v15UpdatePrefs.edit().putBoolean(V15_UPDATE_SEEN_KEY, true).apply()
    showV15UpdateDialog.value = false
}

internal const val V15_UPDATE_SEEN_KEY = "v15_emergency_pin_notice_seen"

@Composable
internal fun EmergencyCancelReasonPinDialog(
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String, String) -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // These are remembered without keys: they survive recomposition but start empty again each
    // time the dialog re-enters composition.
    val pin = remember { mutableStateOf("") }
    val selectedReason = remember { mutableStateOf("") }
    val otherDescription = remember { mutableStateOf("") }
    val validationError = remember { mutableStateOf("") }
    val showReasonPopup = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cancel Emergency") },
        text = {
            Column {
                // One dialog swaps its body on showReasonPopup instead of stacking a second
                // dialog.
                if (!showReasonPopup.value) {
                    Text("Enter your Emergency Cancel PIN to stop emergency tracking.")
                    OutlinedTextField(
                        value = pin.value,
                        onValueChange = EmergencyCancelReasonPinDialogPinFilter(pin, validationError),
                        label = { Text("Emergency Cancel PIN") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = EmergencyCancelReasonPinDialogKeyboardAction(
                                keyboardController, focusManager, pin, validationError, selectedReason, otherDescription, showReasonPopup
                            )
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    Text("Why are you cancelling?")
                    // Each reason gets its own handler instance bound to that reason string.
                    for (reason in EmergencyCancelReasons) {
                        TextButton(
                            onClick = EmergencyCancelReasonPinDialogReasonSelect(
                                reason, selectedReason, validationError, keyboardController, focusManager, onSubmit, pin, showReasonPopup
                            ),
                            enabled = !isSubmitting
                        ) { Text(reason) }
                    }
                    if (selectedReason.value == "Other") {
                        OutlinedTextField(
                            value = otherDescription.value,
                            onValueChange = EmergencyCancelReasonPinDialogOtherDescriptionChange(otherDescription, validationError),
                            label = { Text("Describe the reason") },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(
                                onDone = EmergencyCancelReasonPinDialogOtherKeyboardSubmit(
                                    otherDescription, keyboardController, focusManager, onSubmit, pin, validationError, showReasonPopup
                                )
                            ),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Button(
                            onClick = EmergencyCancelReasonPinDialogOtherSubmit(
                                otherDescription, keyboardController, focusManager, onSubmit, pin, validationError, showReasonPopup
                            ),
                            enabled = !isSubmitting
                        ) { Text("Submit") }
                    }
                    TextButton(onClick = EmergencyCancelReasonPinDialogClosePopup(showReasonPopup)) { Text("Back") }
                }
                // The same error line serves both steps, and each step's actions overwrite it.
                if (validationError.value.isNotBlank()) {
                    Text(validationError.value, color = Color(0xFFEF5350))
                }
            }
        },
        confirmButton = {
            if (!showReasonPopup.value) {
                // The confirm button exists only in the PIN step. In the reason step, submission
                // comes from the reason buttons and the Other field.
                Button(
                    onClick = {
                        emergencyCancelReasonPinDialogOpenReasonPopup(
                            keyboardController, focusManager, pin, validationError, selectedReason, otherDescription, showReasonPopup
                        )
                    },
                    enabled = !isSubmitting,
                    content = { EmergencyCancelReasonPinDialogButtonText(isSubmitting).invoke(this) }
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

internal fun emergencyCancelReasonPinDialogSetPin(pin: MutableState<String>, value: String) {
    pin.value = value
}

internal fun emergencyCancelReasonPinDialogSetValidationError(validationError: MutableState<String>, value: String) {
    validationError.value = value
}

internal fun emergencyCancelReasonPinDialogSetSelectedReason(selectedReason: MutableState<String>, value: String) {
    selectedReason.value = value
}

internal fun emergencyCancelReasonPinDialogSetOtherDescription(otherDescription: MutableState<String>, value: String) {
    otherDescription.value = value
}

internal fun emergencyCancelReasonPinDialogSetShowReasonPopup(showReasonPopup: MutableState<Boolean>, value: Boolean) {
    showReasonPopup.value = value
}

internal fun emergencyCancelReasonPinDialogGetOtherDescription(otherDescription: MutableState<String>): String =
    otherDescription.value

// A PIN of 4 to 6 digits opens the reason choice with no reason picked yet
internal fun emergencyCancelReasonPinDialogOpenReasonPopup(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    pin: MutableState<String>,
    validationError: MutableState<String>,
    selectedReason: MutableState<String>,
    otherDescription: MutableState<String>,
    showReasonPopup: MutableState<Boolean>
) {
    // Only the length is tested: "123" is rejected and "1234" passes.
    if (pin.value.length !in 4..6) {
        validationError.value = "Enter your 4 to 6 digit Emergency Cancel PIN"
        return
    }
    keyboardController?.hide()
    focusManager.clearFocus()
    validationError.value = ""
    // Clears the reason and description so an earlier round's choice does not carry over.
    selectedReason.value = ""
    otherDescription.value = ""
    showReasonPopup.value = true
}

// "Other" needs a description; any other reason goes straight to onSubmit(reason, description, pin)
internal fun emergencyCancelReasonPinDialogSubmitReason(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onSubmit: (String, String, String) -> Unit,
    pin: MutableState<String>,
    validationError: MutableState<String>,
    showReasonPopup: MutableState<Boolean>,
    reason: String,
    otherDescription: String = ""
) {
    // "Other" with "   " is rejected, while "False alarm" with an empty description passes.
    if (reason == "Other" && otherDescription.isBlank()) {
        validationError.value = "Please describe the reason for cancelling"
        return
    }
    keyboardController?.hide()
    focusManager.clearFocus()
    // The popup closes before onSubmit runs, so the dialog shows the PIN step again, with its
    // button disabled while isSubmitting.
    showReasonPopup.value = false
    // Only the description is trimmed, and the PIN is passed exactly as typed.
    onSubmit(reason, otherDescription.trim(), pin.value)
}
