/*
 * Callback that hides the erase confirmation dialog and then passes the captured report to the
 * erase request handler.
 */
package com.belsalix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.belsalix.app.model.DiagnosticReport

internal class ConfirmEraseDtc(
    private val onRequestEraseDtc: (DiagnosticReport) -> Unit,
    private val report: DiagnosticReport,
    private val showEraseConfirmDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the dialog flag is already false when the handler runs.
        showEraseConfirmDialogState.value = false
        onRequestEraseDtc(report)
    }
}
