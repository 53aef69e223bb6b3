/*
 * A callback that hides the report-issue dialog by setting its shared visibility flag to false.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class CloseReportDialog(
    private val showReportIssueDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showReportIssueDialog.value = false
    }
}
