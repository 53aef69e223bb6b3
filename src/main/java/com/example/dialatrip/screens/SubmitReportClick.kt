/*
 * Handles a click to submit a passenger issue report. It checks the trimmed text and sets the
 * submitting flag, then sends the report from a coroutine with the active trip's id. On success it
 * closes the dialog and clears the text; on failure it logs the error and shows it.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dialatrip.SafetyApi
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SubmitReportClick(
    private val scope: CoroutineScope,
    private val reportIssueText: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val isSubmittingReportIssue: MutableState<Boolean>,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val context: Context,
    private val showReportIssueDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val description = reportIssueText.value.trim()
        // Whitespace-only input such as "   " trims to empty and stops here, before any request is
        // made.
        if (description.isBlank()) {
            statusMessage.value = "Please enter a description"
            return
        }
        isSubmittingReportIssue.value = true
        scope.launch {
            // The trip is read when the coroutine runs, so with no active trip the report carries
            // a null trip id.
            val currentTrip = activeTrip.value
            val result = SafetyApi.createReport(
                "passenger",
                currentTrip?.id,
                description
            )
            // The flag is cleared before branching, so the button label resets on both success and
            // failure.
            isSubmittingReportIssue.value = false
            result.onSuccess {
                showReportIssueDialog.value = false
                reportIssueText.value = ""
                statusMessage.value = "Report submitted"
                Toast.makeText(context, "Report submitted", Toast.LENGTH_SHORT).show()
            }.onFailure {
                logPassengerScreenFailure(scope, "submit_report", it)
                statusMessage.value = it.message ?: "Could not submit report"
            }
        }
    }
}
