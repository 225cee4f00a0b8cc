/*
 * Plain setters that write a value into a Compose MutableState, so each shared diagnostic field
 * changes through one named call. Each setter only assigns state.value, with no checks or
 * conversion, and Compose recomposes whatever reads that state. setActiveReport takes a non-null
 * report, although the state it writes can hold null.
 */
package com.belsalix.app

import androidx.compose.runtime.MutableState
import com.belsalix.app.model.DiagnosticReport

/**
 * Setters for the shared diagnostic state, used by the run handler, its coroutine and the
 * navigation actions.
 */
object DiagnosticStateHelpers {
    fun setDiagCarName(state: MutableState<String>, value: String) { state.value = value }
    fun setDiagDongleName(state: MutableState<String>, value: String) { state.value = value }
    fun setDiagProgress(state: MutableState<Float>, value: Float) { state.value = value }
    fun setDiagStatusText(state: MutableState<String>, value: String) { state.value = value }
    fun setDiagBattery12V(state: MutableState<String>, value: String) { state.value = value }
    fun setCurrentScreen(state: MutableState<AppScreen>, value: AppScreen) { state.value = value }
    fun setActiveReport(state: MutableState<DiagnosticReport?>, value: DiagnosticReport) { state.value = value }
    fun setActiveReportSaved(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    fun setReportFromCurrentSession(state: MutableState<Boolean>, value: Boolean) { state.value = value }
}
