/*
 * Runs one diagnosis as a suspend call and mirrors it into the Compose state that the Diagnostics
 * and report screens read. invoke picks a transport, connects it, and on failure returns to Home.
 * Otherwise it hands the transport to Elm327Engine with callbacks that append log lines, update
 * the 12 V reading and move the progress bar. After the run it disconnects, publishes the report
 * with its flags, and only then switches screens. Every state write goes through
 * DiagnosticStateHelpers.
 */
package com.belsalix.app

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belsalix.app.engine.Elm327Engine
import com.belsalix.app.engine.ObdFrameParser
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.PropulsionType
import com.belsalix.app.transport.BluetoothClassicTransport
import com.belsalix.app.transport.ReplayTransport
import com.belsalix.app.ui.screens.carOptions
import java.util.Locale

/**
 * One diagnosis run: connects the replay simulator or the paired adapter, feeds the engine's log
 * and progress to the Diagnostics screen, then opens the report as a fresh result of this session.
 */
class DiagnosticRunCoroutine(
    private val usePro: Boolean,
    private val propulsion: PropulsionType,
    private val activity: MainActivity,
    private val diagLogs: SnapshotStateList<String>,
    private val target: String,
    private val carName: String,
    private val deviceName: String?,
    private val diagDongleNameState: MutableState<String>,
    private val diagStatusTextState: MutableState<String>,
    private val diagBattery12VState: MutableState<String>,
    private val diagProgressState: MutableState<Float>,
    private val activeReportSavedState: MutableState<Boolean>,
    private val activeReportState: MutableState<DiagnosticReport?>,
    private val reportFromCurrentSessionState: MutableState<Boolean>,
    private val currentScreenState: MutableState<AppScreen>
) {
    suspend operator fun invoke() {
        // Resets the 12 V line to a placeholder before connecting, so a reading from an earlier
        // run is not left on screen while this one starts.
        DiagnosticStateHelpers.setDiagBattery12V(diagBattery12VState, "Alimentación 12 V: leyendo...")
        // Only the demo profile for the Kia Niro carries codes; every other car replays the second
        // profile.
        val transport = if (usePro) BluetoothClassicTransport()
            else ReplayTransport(if (carName.contains("Kia Niro")) "kia_niro" else "vw_golf")
        // Kept on the activity, which holds what outlives a screen, so the open transport can be
        // reached outside this coroutine.
        activity.activeTransport = transport
        // A failed connect shows a toast and goes back to Home before any progress, log or report
        // state is touched.
        if (!transport.connect(target)) {
            Toast.makeText(activity, "No se pudo conectar con el adaptador $target", Toast.LENGTH_LONG).show()
            DiagnosticStateHelpers.setCurrentScreen(currentScreenState, AppScreen.HOME)
            return
        }
        // A paired adapter is labelled by its device name once connected.
        if (usePro) DiagnosticStateHelpers.setDiagDongleName(diagDongleNameState, transport.connectionName)
        // Matches the selected car by exact display name. With carOptions as listed on Home, only
        // the Ioniq 5 yields a profile id, and an unknown name yields null.
        val evProfileId = carOptions.firstOrNull { it.displayName == carName }?.evProfileId
        // Experimental EV queries need both a real adapter and a profile, so the simulator never
        // enables them, even for the Ioniq 5.
        val report = Elm327Engine(transport).runDiagnosis(
            carName = carName,
            propulsionType = propulsion,
            // The adapter's name is what the erase reconnects to later.
            adapterName = deviceName ?: transport.connectionName,
            isSimulated = !usePro,
            onLog = { line ->
                diagLogs.add(line)
                if (line.startsWith("RX:")) ObdFrameParser.parseBatteryVoltage(line)?.let {
                    // Only received lines are parsed. Locale.ROOT keeps a decimal point whatever
                    // the device language, so 12.63 is shown as "12.6 V".
                    DiagnosticStateHelpers.setDiagBattery12V(diagBattery12VState, String.format(Locale.ROOT, "Alimentación 12 V: %.1f V", it))
                }
            },
            onProgress = { value, status ->
                DiagnosticStateHelpers.setDiagProgress(diagProgressState, value)
                DiagnosticStateHelpers.setDiagStatusText(diagStatusTextState, status)
            },
            evProfileId = evProfileId,
            allowExperimentalEvQueries = usePro && evProfileId != null
        )
        // The link is closed before the report is published, so it is already down when the report
        // screen opens.
        transport.disconnect()
        DiagnosticStateHelpers.setActiveReport(activeReportState, report)
        // A freshly read report starts unsaved, which shows the save button on the detail screen.
        DiagnosticStateHelpers.setActiveReportSaved(activeReportSavedState, false)
        // Marks the report as read in this session, one of the conditions canDeleteReport checks
        // before offering the erase.
        DiagnosticStateHelpers.setReportFromCurrentSession(reportFromCurrentSessionState, true)
        // Switching the screen comes last, so the report and its flags are already in place when
        // the detail screen composes.
        DiagnosticStateHelpers.setCurrentScreen(currentScreenState, AppScreen.REPORT_DETAIL)
    }
}
