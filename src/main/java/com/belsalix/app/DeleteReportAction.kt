/*
 * Deletes one stored report by id, refreshes the history state and shows a short confirmation
 * toast.
 */
package com.belsalix.app

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belsalix.app.model.DiagnosticReport

internal class DeleteReportAction(
    private val activity: MainActivity,
    private val historyReportsState: MutableState<List<DiagnosticReport>>
) : (String) -> Unit {
    override fun invoke(reportId: String) {
        activity.reportRepository.deleteReport(reportId)
        // Reloads the whole list so the state mirrors the repository after the deletion.
        historyReportsState.value = activity.reportRepository.getAllReports()
        Toast.makeText(activity, "Informe eliminado", Toast.LENGTH_SHORT).show()
    }
}
