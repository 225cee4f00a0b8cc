/*
 * Opens a chosen report in the detail screen, marking it as already saved and not from the current
 * session.
 */
package com.belsalix.app

import androidx.compose.runtime.MutableState
import com.belsalix.app.model.DiagnosticReport

internal class ShowReportDetailAction(
    private val activeReportState: MutableState<DiagnosticReport?>,
    private val activeReportSavedState: MutableState<Boolean>,
    private val reportFromCurrentSessionState: MutableState<Boolean>,
    private val currentScreenState: MutableState<AppScreen>
) : (DiagnosticReport) -> Unit {
    override fun invoke(selectedRpt: DiagnosticReport) {
        activeReportState.value = selectedRpt
        activeReportSavedState.value = true
        // Clearing this flag makes EraseRequestHandler return without erasing for any report
        // opened this way.
        reportFromCurrentSessionState.value = false
        currentScreenState.value = AppScreen.REPORT_DETAIL
    }
}
