/*
 * Renders one DiagnosticReport as a column of cards and wires the actions around it. Saving,
 * erasing and navigation are delegated to the callbacks; the screen holds only dialog flags, login
 * fields and upload state. Syncing launches UploadReportCoroutine in a main-thread scope, passing
 * the flags it may change, including the one that opens the login dialog. LoginAction receives the
 * same upload state and report. The erase passes through an info dialog and a confirmation before
 * onRequestEraseDtc is called. The helpers at the end are the plain reads and writes of
 * MutableState used by these actions.
 */
package com.belsalix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.DtcItem
import com.belsalix.app.sync.PortalApiClient
import com.belsalix.app.ui.theme.DangerRed
import com.belsalix.app.ui.theme.SuccessGreen
import com.belsalix.app.ui.theme.SurfaceWhite
import com.belsalix.app.ui.theme.TextPrimary
import com.belsalix.app.ui.theme.TextSecondary
import com.belsalix.app.ui.theme.WarningAmber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * One report: readings, standard PIDs, EV metrics, codes and ECUs, with save, JSON view, portal
 * sync and, where canDelete allows, the fault code erase. flagged: opened from History.
 */
@Composable
fun ReportDetailScreen(
    report: DiagnosticReport,
    saved: Boolean,
    flagged: Boolean,
    canDelete: (DiagnosticReport) -> Boolean,
    onReportUpdated: (DiagnosticReport) -> Unit,
    onBack: () -> Unit,
    onRequestEraseDtc: (DiagnosticReport) -> Unit
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // The sync coroutines set this screen's state and show toasts after their network calls, so
    // they resume on the main thread whatever dispatcher the composition gives its effects.
    val coroutineScope = rememberCoroutineScope { Dispatchers.Main }
    // Remembered so the client and its preferences handle are created once per composition, not on
    // every recomposition.
    val portalClient = remember { PortalApiClient(context) }
    // The dialog and upload flags are remembered without keys, so they keep their values if the
    // screen is recomposed with another report.
    val showJsonModal = remember { mutableStateOf(false) }
    val showEraseInfoDialog = remember { mutableStateOf(false) }
    val showEraseConfirmDialog = remember { mutableStateOf(false) }
    val showLoginDialog = remember { mutableStateOf(false) }
    val isUploading = remember { mutableStateOf(false) }
    // Keyed on report.id, so opening another report resets the sync button to its unsynced state.
    val isSynced = remember(report.id) { mutableStateOf(false) }
    // Login fields are not keyed: the typed email stays while this screen remains composed.
    val loginEmail = remember { mutableStateOf("") }
    val loginPass = remember { mutableStateOf("") }
    val loginError = remember { mutableStateOf<String?>(null) }
    // Keyed on report.id like isSynced, so a different report starts with the login button
    // enabled.
    val isLoggingIn = remember(report.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = TextPrimary)
            }
            Column {
                Text(report.carName, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
                // dateFormat formats in the device's time zone.
                Text(dateFormat.format(report.timestamp), fontSize = 12.sp, color = TextSecondary)
            }
        }

        Section("Informe") {
            Line("Informe", report.id)
            Line("Adaptador", report.adapterName)
            // A report with no identified protocol shows "No identificado".
            Line("Protocolo", report.protocolName ?: "No identificado")
            // The provenance enum constant is shown by its name, untranslated.
            Line("Procedencia", report.provenance.name)
            // flagged only adds this note; it changes no other behaviour on the screen.
            if (flagged) Text("Abierto desde el historial", fontSize = 12.sp, color = TextSecondary)
            // saved drives both this label and whether the save button appears further down.
            Text(
                if (saved) "Guardado en el móvil" else "Sin guardar",
                fontSize = 12.sp,
                color = if (saved) SuccessGreen else WarningAmber
            )
        }

        Section("Lecturas") {
            // Locale.ROOT keeps a decimal point, so 13.98 shows as "14.0 V". A missing reading
            // shows a dash.
            Line("Alimentación 12 V", report.battery12V?.let { String.format(Locale.ROOT, "%.1f V", it) } ?: "—")
            Text(
                "Tensión medida por el adaptador (ATRV); no indica la salud de la batería.",
                fontSize = 11.sp,
                color = TextSecondary
            )
            Line("Régimen motor", report.engineRpm?.let { "$it RPM" } ?: "—")
            Line("Refrigerante", report.coolantTempC?.let { "$it °C" } ?: "—")
            // Maps the span of a one-byte OBD temperature, -40 to 215 °C, onto the bar. For
            // example, 90 °C gives 130/255, about 0.51.
            report.coolantTempC?.let { Bar(CoolantProgressValue((it + 40) / 255f)) }
        }

        // The whole section is skipped when the report has no standard metrics. Each line is also
        // skipped when its own value is null.
        report.standardMetrics?.let { metrics ->
            Section("PIDs estándar (modo 01)") {
                metrics.calculatedLoadPct?.let {
                    // "%%" prints a literal percent sign, so 42.16 shows as "42.2 %".
                    Line("Carga calculada", String.format(Locale.ROOT, "%.1f %%", it))
                    Bar(LoadProgress(it))
                }
                metrics.vehicleSpeedKmh?.let { Line("Velocidad", "$it km/h") }
                metrics.intakeAirTempC?.let {
                    Line("Aire de admisión", "$it °C")
                    // Same -40 to 215 °C mapping as the coolant bar; 25 °C gives 65/255, about
                    // 0.25.
                    Bar(IntakeProgressValue((it + 40) / 255f))
                }
                metrics.massAirFlowGps?.let { Line("Caudal de aire (MAF)", String.format(Locale.ROOT, "%.2f g/s", it)) }
                metrics.controlModuleVoltage?.let { Line("Tensión del módulo", String.format(Locale.ROOT, "%.2f V", it)) }
                // A null MIL state hides the line rather than showing it as off.
                metrics.milOn?.let { Line("Testigo MIL", if (it) "Encendido" else "Apagado") }
                metrics.ecuReportedDtcCount?.let { Line("Códigos según la ECU", "$it") }
            }
        }

        // Shown only when the report carries EV metrics. Profile, validation and source come from
        // the report itself, not from ev.
        report.evMetrics?.let { ev ->
            Section("Batería de tracción") {
                ev.packVoltage?.let { Line("Tensión del pack", String.format(Locale.ROOT, "%.1f V", it)) }
                ev.stateOfChargePct?.let { Line("Estado de carga (SOC)", String.format(Locale.ROOT, "%.1f %%", it)) }
                ev.stateOfHealthPct?.let { Line("Estado de salud (SOH)", String.format(Locale.ROOT, "%.1f %%", it)) }
                // "%.0f" rounds to whole millivolts, so 12.6 shows as "13 mV".
                ev.cellDeltaMv?.let { Line("Diferencia entre celdas", String.format(Locale.ROOT, "%.0f mV", it)) }
                report.evProfileId?.let { Line("Perfil", it) }
                report.evMetricsValidation?.let { Line("Validación", it) }
                report.evMetricsSource?.let { Text("Fuente: $it", fontSize = 10.sp, color = TextSecondary) }
            }
        }

        // When an incomplete read leaves the list empty, the incomplete warning and "Sin códigos"
        // appear together.
        Section("Códigos de avería") {
            if (!report.dtcReadsComplete) Text("Lectura de códigos incompleta.", fontSize = 12.sp, color = WarningAmber)
            if (report.dtcList.isEmpty()) Text("Sin códigos de avería.", color = SuccessGreen)
            report.dtcList.forEach { DtcBlock(it) }
        }

        // The ECU section appears only when at least one ECU was scanned.
        if (report.scannedEcus.isNotEmpty()) {
            Section("Centralitas") {
                report.scannedEcus.forEach { ecu ->
                    Line("${ecu.ecuId} ${ecu.name}", "${if (ecu.responded) "respondió" else "sin respuesta"} · ${ecu.dtcCount} DTC")
                }
            }
        }

        // This screen never sets saved itself. The button stays until the caller recomposes with
        // saved true after onReportUpdated.
        if (!saved) {
            Button(onClick = { onReportUpdated(report) }, modifier = Modifier.fillMaxWidth()) {
                Text("Guardar informe", color = SurfaceWhite)
            }
        }
        // Opening the JSON dialog only flips its flag; the text is built inside the dialog.
        OutlinedButton(onClick = { setShowJsonModal(showJsonModal, true) }, modifier = Modifier.fillMaxWidth()) {
            Text("Ver JSON")
        }
        // isUploading is set before the coroutine starts, so the button disables on the first tap
        // and a double tap cannot start a second upload.
        OutlinedButton(
            onClick = {
                setIsUploading(isUploading, true)
                coroutineScope.launch {
                    // This screen does not clear isUploading afterwards. The coroutine gets the
                    // flag along with isSynced and the login-dialog flag.
                    UploadReportCoroutine(portalClient, report, isUploading, context, isSynced, showLoginDialog).run()
                }
            },
            enabled = !isUploading.value && !isSynced.value,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Synced takes priority over uploading in the label.
            Text(
                when {
                    isSynced.value -> "Sincronizado con el portal"
                    isUploading.value -> "Sincronizando..."
                    else -> "Sincronizar con el portal"
                }
            )
        }
        // Visibility comes from the caller's canDelete; in MainActivity that means a real-vehicle
        // report from this session that has codes.
        if (canDelete(report)) {
            // The erase button only opens the info dialog; nothing is sent yet.
            OutlinedButton(onClick = ShowEraseInfoAction(showEraseInfoDialog), modifier = Modifier.fillMaxWidth()) {
                Text("Borrar códigos de avería", color = DangerRed)
            }
        }
    }

    if (showJsonModal.value) {
        // Keyed on report, so the JSON string is built once per report while the dialog is open.
        val jsonText = remember(report) { report.toJsonString() }
        // Tapping outside and pressing Cerrar both close the dialog through HideJsonModalAction.
        AlertDialog(
            onDismissRequest = HideJsonModalAction(showJsonModal),
            title = { Text("JSON del informe") },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    JsonTextContent(jsonText).Content()
                }
            },
            confirmButton = { TextButton(onClick = CopyJsonAction(clipboardManager, jsonText, context)) { Text("Copiar") } },
            dismissButton = { TextButton(onClick = HideJsonModalAction(showJsonModal)) { Text("Cerrar") } }
        )
    }

    // First erase step: explains the procedure. Continuar hides this dialog and then raises the
    // confirmation, so only one of the two is up at a time.
    if (showEraseInfoDialog.value) {
        AlertDialog(
            onDismissRequest = HideEraseInfoAction(showEraseInfoDialog),
            title = { Text("Borrar códigos de avería") },
            text = {
                Text(
                    "Antes de borrar se guarda una copia de este informe, se vuelve a leer el vehículo y solo " +
                        "se envía el borrado (modo 04) si la lectura coincide. Después se relee para comprobarlo. " +
                        "Borrar los códigos no repara la avería."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    HideEraseInfoAction(showEraseInfoDialog)()
                    ShowEraseConfirmAction(showEraseConfirmDialog)()
                }) { Text("Continuar") }
            },
            dismissButton = { TextButton(onClick = HideEraseInfoAction(showEraseInfoDialog)) { Text("Cancelar") } }
        )
    }

    // Second erase step. The count in the text is the number of codes in this report; the confirm
    // action gets the callback, the report and this dialog's flag.
    if (showEraseConfirmDialog.value) {
        AlertDialog(
            onDismissRequest = DismissEraseDialog(showEraseConfirmDialog),
            title = { Text("¿Borrar los códigos?") },
            text = { Text("Se borrarán ${report.dtcList.size} códigos de la memoria del vehículo.") },
            confirmButton = {
                TextButton(onClick = ConfirmEraseDtc(onRequestEraseDtc, report, showEraseConfirmDialog)) {
                    Text("Borrar", color = DangerRed)
                }
            },
            dismissButton = { TextButton(onClick = DismissEraseDialog(showEraseConfirmDialog)) { Text("Cancelar") } }
        )
    }

    // Opened from the sync flow. Tapping outside and Cancelar both go through DismissLoginDialog
    // with the password state and the dialog flag.
    if (showLoginDialog.value) {
        AlertDialog(
            onDismissRequest = DismissLoginDialog(loginPass, showLoginDialog),
            title = { Text("Iniciar sesión en el portal") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Edits go through LoginEmailChanged, which is given the error state along
                    // with the field.
                    OutlinedTextField(
                        value = readLoginEmail(loginEmail),
                        onValueChange = LoginEmailChanged(loginEmail, loginError),
                        label = { Text("Email") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                    )
                    // The password is masked on screen, and the keyboard is set to password type.
                    OutlinedTextField(
                        value = readLoginPass(loginPass),
                        onValueChange = LoginPassChanged(loginPass, loginError),
                        label = { Text("Contraseña") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    // The error line appears only while loginError holds a message.
                    loginError.value?.let { Text(it, color = DangerRed, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                Button(
                    onClick = LoginAction(
                        coroutineScope, loginEmail, loginPass, loginError, isLoggingIn, portalClient, report,
                        context, showLoginDialog, isUploading, isSynced
                    ),
                    enabled = !readIsLoggingIn(isLoggingIn)
                ) {
                    // The button content is built from isLoggingIn, the same flag that disables
                    // the button above.
                    with(LoginButtonContent(isLoggingIn)) { Content() }
                }
            },
            dismissButton = { TextButton(onClick = DismissLoginDialog(loginPass, showLoginDialog)) { Text("Cancelar") } }
        )
    }
}

/**
 * Groups a section's lines in a white rounded card under a bold title, with 4 dp between the
 * lines.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceWhite)
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold, color = TextPrimary)
            content()
        }
    }
}

/**
 * The label keeps its natural width; the value takes the remaining width, right-aligned, and wraps
 * inside it.
 */
@Composable
private fun Line(label: String, value: String) {
    Row {
        Text(label, fontSize = 13.sp, color = TextSecondary)
        Spacer(Modifier.width(8.dp))
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = TextPrimary,
            textAlign = TextAlign.End
        )
    }
}

/**
 * Takes a provider, not a value, matching LinearProgressIndicator's lambda form.
 */
@Composable
private fun Bar(progress: () -> Float) {
    LinearProgressIndicator(progress = progress, modifier = Modifier.fillMaxWidth())
}

/**
 * Each DTC shows code and status, ECU header and title. The definition is hidden when blank, and
 * each bullet list gets its heading only when it has items.
 */
@Composable
private fun DtcBlock(dtc: DtcItem) {
    Column(Modifier.padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("${dtc.code} · ${dtc.status.name}", fontWeight = FontWeight.Bold, color = WarningAmber)
        Text(dtc.ecuHeader, fontSize = 11.sp, color = TextSecondary)
        Text(dtc.title, fontWeight = FontWeight.SemiBold, color = TextPrimary)
        if (dtc.definition.isNotBlank()) Text(dtc.definition, fontSize = 12.sp, color = TextPrimary)
        if (dtc.causes.isNotEmpty()) Text("Causas posibles", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary)
        dtc.causes.forEach { Text("• $it", fontSize = 12.sp, color = TextSecondary) }
        if (dtc.checks.isNotEmpty()) Text("Comprobaciones", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary)
        dtc.checks.forEach { Text("• $it", fontSize = 12.sp, color = TextSecondary) }
    }
}

// State read/set helpers shared by the report screen's actions and dialogs.
internal fun readLoginEmail(state: MutableState<String>): String = state.value
internal fun readLoginPass(state: MutableState<String>): String = state.value
/**
 * Read by the login button's enabled rule.
 */
internal fun readIsLoggingIn(state: MutableState<Boolean>): Boolean = state.value
internal fun setLoginPass(state: MutableState<String>, value: String) { state.value = value }
internal fun setLoginError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setIsLoggingIn(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowLoginDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Set to true by the sync button before launching the upload.
 */
internal fun setIsUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setIsSynced(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowJsonModal(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowEraseInfoDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowEraseConfirmDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
