/*
 * Saves a report through the activity's repository. It shows a short toast saying whether the save
 * worked and returns that same success flag to the caller.
 */
package com.belsalix.app

import android.widget.Toast
import com.belsalix.app.model.DiagnosticReport

class SaveReportAction(
    private val activity: MainActivity
) : (DiagnosticReport) -> Boolean {
    override fun invoke(reportToSave: DiagnosticReport): Boolean {
        val saved = activity.reportRepository.saveReport(reportToSave)
        Toast.makeText(activity, if (saved) "Informe guardado en el móvil." else "No se pudo guardar el informe.", Toast.LENGTH_SHORT).show()
        return saved
    }
}
