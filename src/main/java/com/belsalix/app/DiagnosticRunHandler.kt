/*
 * Starts a diagnostic run. It resets the shared Compose state for the diagnostics screen, switches
 * to that screen, then launches DiagnosticRunCoroutine on the activity's lifecycle scope. The same
 * state holders are passed to that coroutine, which updates them as the run goes on. The new job
 * is kept in activity.diagnosisJob.
 */
package com.belsalix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.PropulsionType
import kotlinx.coroutines.launch

class DiagnosticRunHandler(
    private val diagLogs: SnapshotStateList<String>,
    private val activity: MainActivity,
    private val diagCarNameState: MutableState<String>,
    private val diagDongleNameState: MutableState<String>,
    private val diagProgressState: MutableState<Float>,
    private val diagStatusTextState: MutableState<String>,
    private val currentScreenState: MutableState<AppScreen>,
    private val diagBattery12VState: MutableState<String>,
    private val activeReportSavedState: MutableState<Boolean>,
    private val activeReportState: MutableState<DiagnosticReport?>,
    private val reportFromCurrentSessionState: MutableState<Boolean>
) : (String, PropulsionType, Boolean, String, String?) -> Unit {
    override fun invoke(carName: String, propulsion: PropulsionType, usePro: Boolean, target: String, deviceName: String?) {
        DiagnosticStateHelpers.setDiagCarName(diagCarNameState, carName)
        // With usePro false, the target string is not shown; a fixed simulator label appears
        // instead.
        DiagnosticStateHelpers.setDiagDongleName(diagDongleNameState, if (usePro) target else "Simulador Replay")
        DiagnosticStateHelpers.setDiagProgress(diagProgressState, 0f)
        DiagnosticStateHelpers.setDiagStatusText(diagStatusTextState, "Conectando al adaptador OBD-II...")
        // The log is cleared before the new job starts, so it begins empty.
        diagLogs.clear()

        DiagnosticStateHelpers.setCurrentScreen(currentScreenState, AppScreen.DIAGNOSTICS)

        // Cancelling first stops the previous run's job before its reference is overwritten;
        // otherwise that job would keep running unreferenced.
        activity.diagnosisJob?.cancel()
        activity.diagnosisJob = activity.lifecycleScope.launch {
            val coroutine = DiagnosticRunCoroutine(usePro, propulsion, activity, diagLogs, target, carName, deviceName, diagDongleNameState, diagStatusTextState, diagBattery12VState, diagProgressState, activeReportSavedState, activeReportState, reportFromCurrentSessionState, currentScreenState)
            coroutine()
        }
    }
}
