/*
 * The submit button label reads the shared submitting flag and shows "Submitting..." while a
 * report is being sent, otherwise "Submit".
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SubmitButtonLabel(isSubmittingReportIssue: MutableState<Boolean>) {
    Text(if (isSubmittingReportIssue.value) "Submitting..." else "Submit")
}
