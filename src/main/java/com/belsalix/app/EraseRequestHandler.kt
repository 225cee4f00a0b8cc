/*
 * Runs a guarded fault-code erase for a report read in the current session. The report is first
 * saved as a pre-erase snapshot, the adapter is reconnected, fault memory is read again and
 * compared with the report, and only then is the "04" command sent; any failed step shows a toast
 * and stops. After an acknowledged erase, a second diagnosis is saved and becomes the active
 * report. The activity's eraseInProgress flag blocks overlapping runs and is cleared in the
 * finally block, where the transport is also disconnected.
 */
package com.belsalix.app

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import com.belsalix.app.engine.Elm327Engine
import com.belsalix.app.engine.ObdFrameParser
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.transport.BluetoothClassicTransport
import kotlinx.coroutines.launch

internal class EraseRequestHandler(
    private val activity: MainActivity,
    private val reportFromCurrentSessionState: MutableState<Boolean>,
    private val activeReportState: MutableState<DiagnosticReport?>,
    private val activeReportSavedState: MutableState<Boolean>
) : (DiagnosticReport) -> Unit {
    override fun invoke(baseReport: DiagnosticReport) {
        // Returns silently for reports whose flag is false, such as those opened through
        // ShowReportDetailAction.
        if (!reportFromCurrentSessionState.value) return
        if (activity.eraseInProgress) return
        // Set before launching so that a second request during a run returns above; the finally
        // block resets it even after an early return or an error.
        activity.eraseInProgress = true
        activity.lifecycleScope.launch {
            val transport = BluetoothClassicTransport()
            try {
                // The snapshot gets its own id, e.g. report "A1" becomes "SNAP-PRE-A1".
                val preEraseReport = baseReport.copy(
                    id = "SNAP-PRE-${baseReport.id}",
                    preEraseSnapshot = true
                )
                val preSaved = activity.reportRepository.saveReport(preEraseReport)
                val adapterName = baseReport.adapterName
                // Nothing reaches the vehicle unless the snapshot was stored.
                if (!preSaved) {
                    Toast.makeText(activity, "No se guardó el informe previo. No se enviará ningún borrado.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                val reconnected = transport.connect(adapterName)
                if (!reconnected) {
                    Toast.makeText(activity, "No se pudo reconectar al adaptador. No se envió el borrado.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // A real, non-simulated diagnosis re-reads fault memory before anything is erased.
                val recheck = Elm327Engine(transport).runDiagnosis(
                    carName = baseReport.carName,
                    propulsionType = baseReport.propulsionType,
                    adapterName = adapterName,
                    isSimulated = false,
                    onLog = BeforeEraseListener,
                    onProgress = BeforeEraseProgressListener
                )
                if (!recheck.isRealVehicle || !recheck.dtcReadsComplete) {
                    Toast.makeText(activity, "No se pudo comprobar de nuevo la memoria de averías. No se envió el borrado.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // The erase is only sent when a fresh read matches the stored report exactly
                val previousCodes = baseReport.dtcList.map { it.code to it.status }.toSet()
                val currentCodes = recheck.dtcList.map { it.code to it.status }.toSet()
                // Pairs of code and status are compared as sets, so order and repeats are ignored;
                // an empty report also stops the run.
                if (previousCodes.isEmpty() || previousCodes != currentCodes) {
                    Toast.makeText(activity, "La lectura actual no coincide con el informe previo. Revisa el vehículo y crea un informe nuevo antes de borrar.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // Waits up to 8000 ms; only a reply accepted by hasEraseAcknowledge counts as
                // confirmation.
                val acknowledged = ObdFrameParser.hasEraseAcknowledge(transport.sendCommand("04", timeoutMs = 8000L))
                if (!acknowledged) {
                    Toast.makeText(activity, "No se recibió confirmación del vehículo. El resultado del borrado es desconocido; informe previo conservado.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                val verification = Elm327Engine(transport).runDiagnosis(
                    carName = baseReport.carName,
                    propulsionType = baseReport.propulsionType,
                    adapterName = adapterName,
                    isSimulated = false,
                    onLog = ReportAfterListener,
                    onProgress = ReportAfterProgressListener
                )
                val postSaved = activity.reportRepository.saveReport(verification)
                // The verification report is shown even if saving failed; the saved flag records
                // which case happened.
                activeReportState.value = verification
                activeReportSavedState.value = postSaved
                val verificationText = when {
                    !verification.dtcReadsComplete -> "El vehículo confirmó el comando, pero la relectura fue incompleta."
                    // Matches on code alone and ignores status, e.g. old P0300 and new P0171 gives
                    // the not-present message.
                    verification.dtcList.none { code -> baseReport.dtcList.any { it.code == code.code } } ->
                        "El vehículo confirmó el comando. Los códigos anteriores no aparecen en esta relectura."
                    else -> "El vehículo confirmó el comando. Al menos un código sigue en esta relectura."
                }
                val saveText = if (postSaved) "" else " No se pudo guardar el nuevo informe."
                Toast.makeText(activity, verificationText + saveText, Toast.LENGTH_LONG).show()
            } catch (error: Exception) {
                // Any exception, including one from connect or sendCommand, lands here; the
                // snapshot saved earlier stays stored.
                Toast.makeText(activity, "No se pudo completar la operación: ${error.message ?: "error de comunicación"}. Informe previo conservado.", Toast.LENGTH_LONG).show()
            } finally { transport.disconnect(); activity.eraseInProgress = false }
        }
    }
}
