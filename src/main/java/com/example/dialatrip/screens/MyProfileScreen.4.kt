package com.example.dialatrip.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ProfileCardSoft = Color(0xFF222735)
private val ProfileBlue = Color(0xFF3AA0FF)
private val ProfileWhite = Color.White
private val ProfileMuted = Color(0xFFB8C0D4)

/**
 * Stateless editor: every PIN value and flag is held by the caller, and this only reports edits
 * through the callbacks. While not editing it shows a single button; while editing it shows the
 * PIN fields and Cancel/Save.
 */
@Composable
private fun EmergencyCancelPinInlineEditor(
    hasEmergencyCancelPin: Boolean,
    isEditingEmergencyPin: Boolean,
    currentEmergencyCancelPin: String,
    onCurrentEmergencyCancelPinChange: (String) -> Unit,
    emergencyCancelPin: String,
    onEmergencyCancelPinChange: (String) -> Unit,
    confirmEmergencyCancelPin: String,
    onConfirmEmergencyCancelPinChange: (String) -> Unit,
    statusMessage: String,
    isLoading: Boolean,
    isSaving: Boolean,
    highlightEditButton: Boolean = false,
    onEditClick: () -> Unit,
    onCancelClick: () -> Unit,
    onSave: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    // The controller can be null when no software keyboard is available, hence the safe calls
    // below.
    val keyboardController = LocalSoftwareKeyboardController.current
    Spacer(Modifier.height(6.dp))
    Text(
        "Emergency Cancel PIN",
        color = ProfileWhite,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp
    )
    Text(
        "Required to cancel active emergency tracking. Reverse-PIN keeps tracking active and flags escalation. Dial-A-Trip is not an emergency service; in immediate danger, call 112 or 10111.",
        color = ProfileMuted,
        fontSize = 12.sp,
        lineHeight = 17.sp
    )
    ProfileRow(
        "Cancel PIN Status",
        when {
            // isLoading is checked before hasEmergencyCancelPin, so a stale saved/not-set flag is
            // not shown while the check is still running.
            isLoading -> "Checking..."
            hasEmergencyCancelPin -> "Emergency Cancel PIN saved"
            else -> "Emergency Cancel PIN not set"
        }
    )

    // All three PIN fields are left out of the layout while not editing.
    if (!isEditingEmergencyPin) {
        Button(
            onClick = onEditClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ProfileCardSoft, contentColor = ProfileWhite),
            border = if (highlightEditButton) {
                BorderStroke(2.dp, ProfileBlue.copy(alpha = 0.96f))
            } else {
                null
            }
        ) {
            Text(if (hasEmergencyCancelPin) "Edit Emergency PIN" else "Set Emergency PIN")
        }
        if (highlightEditButton) {
            Text(
                if (hasEmergencyCancelPin) {
                    "Tap Edit Emergency PIN to change your cancel PIN."
                } else {
                    "Tap Set Emergency PIN to create your cancel PIN."
                },
                color = ProfileBlue,
                fontSize = 12.sp
            )
        }
    } else {
        // The current PIN is only asked for when one already exists.
        if (hasEmergencyCancelPin) {
            // Next moves focus downward, which reaches the new-PIN field only while the fields
            // stay stacked in this order.
            OutlinedTextField(
                value = currentEmergencyCancelPin,
                onValueChange = onCurrentEmergencyCancelPinChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Current Emergency Cancel PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                singleLine = true
            )
        }
        OutlinedTextField(
            value = emergencyCancelPin,
            onValueChange = onEmergencyCancelPinChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (hasEmergencyCancelPin) "New Emergency Cancel PIN" else "Emergency Cancel PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            singleLine = true
        )
        // Done on the last field runs the same hide-keyboard, clear-focus, then onSave sequence as
        // the Save button.
        OutlinedTextField(
            value = confirmEmergencyCancelPin,
            onValueChange = onConfirmEmergencyCancelPinChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Confirm Emergency Cancel PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = {
                keyboardController?.hide()
                focusManager.clearFocus(force = false)
                onSave()
            }),
            singleLine = true
        )
        // These PIN rules appear only as hint text here; the checks are left to whatever onSave
        // does.
        Text(
            "Use 4 to 6 digits. Avoid PINs that read the same backwards.",
            color = ProfileMuted,
            fontSize = 12.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The keyboard is hidden and focus cleared before the callback runs, because the
            // callback may end editing and remove the focused field.
            Button(
                onClick = {
                    keyboardController?.hide()
                    focusManager.clearFocus(force = false)
                    onCancelClick()
                },
                modifier = Modifier.weight(1f),
                enabled = !isSaving,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProfileCardSoft, contentColor = ProfileWhite)
            ) {
                Text("Cancel")
            }
            // The Save button is disabled during a save, so repeated taps cannot start a second
            // save.
            Button(
                onClick = {
                    keyboardController?.hide()
                    focusManager.clearFocus(force = false)
                    onSave()
                },
                modifier = Modifier.weight(1f),
                enabled = !isSaving,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProfileBlue, contentColor = ProfileWhite)
            ) {
                // Only the label changes while saving.
                Text(if (isSaving) "Saving..." else "Save PIN")
            }
        }
    }

    // A blank message, including one of only spaces, draws nothing, so the layout does not reserve
    // an empty line.
    if (statusMessage.isNotBlank()) {
        Text(statusMessage, color = ProfileMuted, fontSize = 12.sp)
    }
}
