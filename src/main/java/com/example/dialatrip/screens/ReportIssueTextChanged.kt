/*
 * A text callback that copies each edit of the report-issue text into shared state.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class ReportIssueTextChanged(private val reportIssueText: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        reportIssueText.value = it
    }
}
