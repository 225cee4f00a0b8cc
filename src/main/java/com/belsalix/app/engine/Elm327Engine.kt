/*
 * Runs one diagnosis session through an ELM327 adapter over an ObdTransport and turns the replies
 * into a DiagnosticReport. runDiagnosis sends commands in a fixed order: reset and reply
 * formatting, automatic protocol search, adapter voltage, PID 0100 and the support bitmaps it
 * chains to, protocol identification, mode 01 reads through readPid, then modes 03 and 07 for
 * trouble codes. It then groups the codes by responding ECU, may run the gated experimental BMS
 * queries, and picks a provenance. Most TX/RX lines pass through logLine into one protocolLog
 * list, which also feeds onLog and becomes the report's raw log.
 */
package com.belsalix.app.engine

import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.DtcItem
import com.belsalix.app.model.DtcStatus
import com.belsalix.app.model.EcuScanResult
import com.belsalix.app.model.EvBatteryMetrics
import com.belsalix.app.model.PropulsionType
import com.belsalix.app.model.ReportProvenance
import com.belsalix.app.model.StandardObdMetrics
import com.belsalix.app.transport.ObdTransport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Holds only the transport, and each runDiagnosis call builds fresh lists, so one report never
 * carries codes or log lines from another session.
 */
class Elm327Engine(private val transport: ObdTransport) {
    
    /**
     * isSimulated only decides the provenance and blocks the BMS queries. evProfileId and
     * allowExperimentalEvQueries together gate those queries and the profile id stored in the
     * report.
     */
    suspend fun runDiagnosis(
        carName: String,
        propulsionType: PropulsionType,
        adapterName: String,
        isSimulated: Boolean,
        onLog: (String) -> Unit,
        onProgress: (Float, String) -> Unit,
        evProfileId: String? = null,
        allowExperimentalEvQueries: Boolean = false
    ): DiagnosticReport {
        val dtcList = mutableListOf<DtcItem>()
        val ecuScans = mutableListOf<EcuScanResult>()
        val protocolLog = mutableListOf<String>()
        
        // 1. Reset
        onProgress(0.05f, "Inicializando adaptador ELM327...")
        logLine(protocolLog, onLog, "TX: ATZ")
        // The reset reply is logged but never checked, so a silent adapter still lets the sequence
        // continue to the next commands.
        val resp1 = transport.sendCommand("ATZ", timeoutMs = 8000L)
        logLine(protocolLog, onLog, "RX: $resp1")

        // Echo, linefeeds and spaces are turned off so later replies come back as compact hex for
        // the parser; on CAN, spaces come back on with headers before the code reads.
        transport.sendCommand("ATE0")
        transport.sendCommand("ATL0")
        transport.sendCommand("ATS0")
        
        // 2. Automatic protocol selection
        onProgress(0.20f, "Configurando protocolo de comunicación...")
        logLine(protocolLog, onLog, "TX: ATSP0")
        // The protocol search finishes only when the first OBD request goes out, which is why
        // ATDPN is read after 0100 and not here.
        val atsp0 = transport.sendCommand("ATSP0", timeoutMs = 5000L)
        logLine(protocolLog, onLog, "RX: $atsp0")
        
        // 3. Voltage check
        onProgress(0.35f, "Comprobando tensión de alimentación...")
        logLine(protocolLog, onLog, "TX: ATRV")
        val volResp = transport.sendCommand("ATRV")
        logLine(protocolLog, onLog, "RX: $volResp")
        // The parsed voltage is passed straight through as battery12V.
        val batVoltage = ObdFrameParser.parseBatteryVoltage(volResp)

        // 4. Protocol identification and supported PID bitmaps
        onProgress(0.50f, "Identificando protocolo con la primera consulta OBD...")
        logLine(protocolLog, onLog, "TX: 0100")
        val pidReply = transport.sendCommand("0100", timeoutMs = 6000L)
        logLine(protocolLog, onLog, "RX: $pidReply")
        // A null set means 0100 gave no usable bitmap. obdResponded then stays false, which
        // affects the provenance and whether a generic ECU entry is added.
        val supported00 = ObdFrameParser.parseSupportedPids(pidReply, basePid = 0)
        val obdResponded = supported00 != null

        logLine(protocolLog, onLog, "TX: ATDPN")
        val dpnResp = transport.sendCommand("ATDPN")
        logLine(protocolLog, onLog, "RX: $dpnResp")
        val cleanedDpn = ObdFrameParser.cleanResponse(dpnResp).uppercase()
        // A two-character reply starting with A has the A dropped, so "A6" becomes "6". A bare "A"
        // is one character long and stays as protocol A.
        val protocolId = if (cleanedDpn.length == 2 && cleanedDpn.startsWith("A")) {
            cleanedDpn.drop(1)
        } else {
            cleanedDpn
        }
        val protDesc = protocolDescription(protocolId)
        // ATDP is asked only when the ATDPN id has no description, for example B, C or an
        // unreadable reply. Blank, AUTO, ERROR and "?" replies are treated as unknown.
        val atdpText: String? = if (protDesc != null) {
            null
        } else {
            logLine(protocolLog, onLog, "TX: ATDP (verificación posterior al primer PID)")
            val dpResp = transport.sendCommand("ATDP")
            logLine(protocolLog, onLog, "RX: $dpResp")
            val cleanedDp = ObdFrameParser.cleanResponse(dpResp)
            if (cleanedDp.isBlank() ||
                cleanedDp.startsWith("AUTO", ignoreCase = true) ||
                cleanedDp.contains("ERROR", ignoreCase = true) ||
                cleanedDp.contains("?")
            ) {
                null
            } else {
                cleanedDp
            }
        }
        // ELM327 protocol numbers 1-5 are legacy (non-CAN) buses, 6-C are CAN variants
        val isCan: Boolean? = when (protocolId) {
            "1", "2", "3", "4", "5" -> false
            "6", "7", "8", "9", "A", "B", "C" -> true
            else -> when {
                // For ids outside 1-C, the bus type falls back to the ATDP text. If neither source
                // decides, isCan stays null and later parsing gets no CAN hint.
                atdpText?.contains("CAN", ignoreCase = true) == true -> true
                listOf("ISO 9141", "KWP", "J1850").any { atdpText?.contains(it, ignoreCase = true) == true } -> false
                else -> null
            }
        }
        // Shows the table description with the raw ATDPN reply, otherwise the ATDP text. It can be
        // null when neither gave anything usable.
        val protocolText = protDesc?.let { "$it (ATDPN $cleanedDpn)" } ?: atdpText

        // The bitmaps chain: 0120 is asked only if 0100 lists PID 0x20, and 0140 only if 0120
        // lists 0x40. When a block is missing, readPid marks the PIDs in it as SUPPORT_UNKNOWN
        // instead of sending them.
        val supported20 = if (supported00 != null && supported00.contains(0x20)) {
            logLine(protocolLog, onLog, "TX: 0120 (PIDs disponibles 21-40)")
            val reply20 = transport.sendCommand("0120", timeoutMs = 6000L)
            logLine(protocolLog, onLog, "RX: $reply20")
            ObdFrameParser.parseSupportedPids(reply20, basePid = 0x20)
        } else {
            null
        }
        val supported40 = if (supported20 != null && supported20.contains(0x40)) {
            logLine(protocolLog, onLog, "TX: 0140 (PIDs disponibles 41-60)")
            val reply40 = transport.sendCommand("0140", timeoutMs = 6000L)
            logLine(protocolLog, onLog, "RX: $reply40")
            ObdFrameParser.parseSupportedPids(reply40, basePid = 0x40)
        } else {
            null
        }

        // 5. Standard mode 01 PIDs
        val rawPidValues = LinkedHashMap<String, String>()
        // PID 0101 byte A packs the warning lamp into bit 7 and the stored code count into the low
        // 7 bits. For example, 0x83 gives MIL on and 3 codes.
        val monitorStatus = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x01, 4)
        val milOn = monitorStatus?.let { (it[0] and 0x80) != 0 }
        val storedDtcCount = monitorStatus?.let { it[0] and 0x7F }
        // Scales 0-255 to a percentage: 0xFF gives 100.0 and 0x80 gives about 50.2.
        val engineLoad = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x04, 1)
            ?.let { it[0].toDouble() * 100.0 / 255.0 }
        // Offset of 40: byte 0x5A (90) gives 50 °C. The same rule applies to intake air below.
        val coolantTemp = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x05, 1)
            ?.let { it[0] - 40 }
        // Quarter-rpm units with integer division: bytes 0x1A, 0xF8 give 6904 / 4 = 1726 rpm.
        val rpm = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x0C, 2)
            ?.let { (it[0] * 256 + it[1]) / 4 }
        val speed = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x0D, 1)
            ?.let { it[0] }
        val intakeAirTemp = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x0F, 1)
            ?.let { it[0] - 40 }
        // Hundredths of g/s: bytes 0x01, 0xF4 give 500, which is 5.0 g/s.
        val mafRate = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x10, 2)
            ?.let { (it[0] * 256 + it[1]) / 100.0 }
        // Millivolts: bytes 0x36, 0xB0 give 14000, which is 14.0 V.
        val moduleVoltage = readPid(supported00, supported20, supported40, rawPidValues, protocolLog, onLog, 0x42, 2)
            ?.let { (it[0] * 256 + it[1]) / 1000.0 }
        // rawPidValues is a LinkedHashMap, so pidReadStatus keeps the order the PIDs were tried
        // in, one status per PID.
        val standardObd = StandardObdMetrics(
            calculatedLoadPct = engineLoad,
            vehicleSpeedKmh = speed,
            intakeAirTempC = intakeAirTemp,
            massAirFlowGps = mafRate,
            controlModuleVoltage = moduleVoltage,
            milOn = milOn,
            ecuReportedDtcCount = storedDtcCount,
            pidReadStatus = rawPidValues
        )

        // With spaces off the parser cannot split an ECU header from its data, so on CAN spaces
        // and headers are turned on here: each code then names the ECU that sent it.
        if (isCan == true) {
            // When isCan is false or null, replies stay compact and headerless for the code reads.
            transport.sendCommand("ATS1")
            transport.sendCommand("ATH1")
        }
        
        // 6. Mode 03: Read Confirmed DTCs
        onProgress(0.75f, "Consultando códigos de avería confirmados (Modo 03)...")
        logLine(protocolLog, onLog, "TX: 03")
        val resp03 = transport.sendCommand("03", timeoutMs = 6000L)
        logLine(protocolLog, onLog, "RX: $resp03")
        // readDtcs gives the codes, a reply state and the headers that answered. Only the state
        // and headers decide completeness and the ECU list.
        val confirmed = ObdFrameParser.readDtcs(resp03, DtcStatus.CONFIRMED, isCan)
        dtcList.addAll(confirmed.codes)

        // 7. Mode 07: Read Pending DTCs
        onProgress(0.85f, "Consultando códigos de avería pendientes (Modo 07)...")
        logLine(protocolLog, onLog, "TX: 07")
        val resp07 = transport.sendCommand("07", timeoutMs = 6000L)
        logLine(protocolLog, onLog, "RX: $resp07")
        val pending = ObdFrameParser.readDtcs(resp07, DtcStatus.PENDING, isCan)
        // Status is part of the key, so a code seen by both modes appears twice, once as CONFIRMED
        // and once as PENDING. Only repeats inside the mode 07 reply are dropped.
        pending.codes.forEach { item ->
            if (dtcList.none { it.code == item.code && it.status == item.status && it.ecuHeader == item.ecuHeader }) {
                dtcList.add(item)
            }
        }

        // Checked only when 0101 was read. A null count never makes the result contradictory.
        val contradictoryDtcs = storedDtcCount != null && storedDtcCount > 0 && confirmed.codes.isEmpty()
        // Both modes must reply VALID and agree with 0101 before the report marks its code reads
        // as complete.
        val dtcReadComplete = confirmed.state == ObdFrameParser.ReplyState.VALID &&
            pending.state == ObdFrameParser.ReplyState.VALID &&
            !contradictoryDtcs
        if (contradictoryDtcs) {
            logLine(
                protocolLog,
                onLog,
                "[AVISO] PID 0101 indica códigos almacenados, pero Modo 03 no devolvió ninguno: resultado contradictorio."
            )
        }
        if (!dtcReadComplete) {
            logLine(
                protocolLog,
                onLog,
                "[AVISO] Lectura DTC incompleta: modo 03=${confirmed.state}, modo 07=${pending.state}."
            )
        }

        onProgress(0.95f, "Consolidando resultados de centralitas...")
        // Groups the codes by responding ECU header
        val responders = confirmed.responseHeaders + pending.responseHeaders
        responders.forEach { header ->
            val codes = dtcList.filter { it.ecuHeader == "ECU OBD $header" }
            ecuScans.add(
                EcuScanResult(
                    ecuId = "0x$header",
                    name = "Controlador que respondió al OBD de emisiones",
                    responded = dtcReadComplete &&
                        header in confirmed.responseHeaders &&
                        header in pending.responseHeaders,
                    dtcCount = codes.size,
                    dtcs = codes
                )
            )
        }
        // Codes without a header, and OBD replies that named no ECU, are collected under one
        // generic entry. That way a vehicle that answered without headers still lists a
        // controller.
        val anonymous = dtcList.filter { it.ecuHeader == "Origen OBD no identificado" }
        if (anonymous.isNotEmpty() ||
            responders.isEmpty() && (obdResponded ||
                confirmed.state == ObdFrameParser.ReplyState.VALID ||
                pending.state == ObdFrameParser.ReplyState.VALID)
        ) {
            ecuScans.add(
                EcuScanResult(
                    ecuId = "OBD-GENERIC",
                    name = "Diagnóstico OBD de emisiones (ECU sin identificar)",
                    responded = dtcReadComplete,
                    dtcCount = anonymous.size,
                    dtcs = anonymous
                )
            )
        }

        // Experimental Ioniq 5 BMS queries, only on a real CAN 11-bit/500k link
        var evMetrics: EvBatteryMetrics? = null
        var evValidation: String? = null
        // All five conditions must hold. Protocol "6" is the 11-bit 500 kbps CAN entry in
        // protocolDescription.
        if (allowExperimentalEvQueries && evProfileId == Ioniq5BmsParser.PROFILE_ID &&
            propulsionType == PropulsionType.BEV && protocolId == "6" && !isSimulated
        ) {
            onProgress(0.97f, "Consultando BMS Ioniq 5 (perfil experimental)...")
            // ATSH7E4 sets the request header, and ATCRA7EC limits replies to 7EC.
            val headersOn = transport.sendCommand("ATH1", timeoutMs = 3000L)
            val setHeader = transport.sendCommand("ATSH7E4", timeoutMs = 3000L)
            val receiveFilter = transport.sendCommand("ATCRA7EC", timeoutMs = 3000L)
            // Each setup reply must be exactly OK after trimming, ignoring case, or no mode 22
            // request is sent.
            if (listOf(headersOn, setHeader, receiveFilter).any { !it.trim().equals("OK", ignoreCase = true) }) {
                logLine(
                    protocolLog,
                    onLog,
                    "[AVISO] El adaptador rechazó la configuración BMS; no se enviaron PIDs propietarios."
                )
            } else {
                logLine(protocolLog, onLog, "TX: 220101 (BMS experimental, 7E4 -> 7EC)")
                val bms0101 = transport.sendCommand("220101", timeoutMs = 8000L)
                logLine(protocolLog, onLog, "RX: $bms0101")
                logLine(protocolLog, onLog, "TX: 220105 (BMS experimental, 7E4 -> 7EC)")
                val bms0105 = transport.sendCommand("220105", timeoutMs = 8000L)
                logLine(protocolLog, onLog, "RX: $bms0105")
                // parse returns null when the two replies give nothing usable. In that case
                // evMetrics stays null and only a warning is logged.
                evMetrics = Ioniq5BmsParser.parse(bms0101, bms0105)
                if (evMetrics != null) {
                    // This tag travels with the metrics into the report and is set only when
                    // parsing produced them.
                    evValidation = "LAB_ONLY_NOT_PHYSICALLY_VALIDATED"
                } else {
                    logLine(
                        protocolLog,
                        onLog,
                        "[AVISO] BMS sin respuesta válida: no se mostrarán métricas de tracción."
                    )
                }
            }
        }

        // BMS metrics alone are enough to count as vehicle data, even if every standard OBD
        // request failed.
        val hasVehicleData = obdResponded ||
            confirmed.state == ObdFrameParser.ReplyState.VALID ||
            pending.state == ObdFrameParser.ReplyState.VALID ||
            evMetrics != null
        // Simulation takes precedence, so a simulated session is always SYNTHETIC_DEMO even if it
        // returned data.
        val provenance = when {
            isSimulated -> ReportProvenance.SYNTHETIC_DEMO
            hasVehicleData -> ReportProvenance.VEHICLE_REAL
            else -> ReportProvenance.ADAPTER_ONLY
        }
        
        // The id stamp uses the device time zone while timestampUtc is formatted in UTC, so the
        // two can show different hours. The id suffix is the first 8 characters of a random UUID
        // string.
        val timeStr = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val randomId = UUID.randomUUID().toString().take(8)
        val reportId = "RPT-$timeStr-$randomId"
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val timestampIso = sdf.format(Date())

        onProgress(1f, "Diagnóstico finalizado")
        logLine(protocolLog, onLog, "[OK] Informe $reportId generado con procedencia ${provenance.name}.")
        
        // evProfileId is kept whenever the flag, profile and BEV checks pass, even if the protocol
        // or simulation gate skipped the queries. evMetricsSource is set only when metrics exist.
        return DiagnosticReport(
            id = reportId,
            timestampUtc = timestampIso,
            carName = carName,
            propulsionType = propulsionType,
            adapterName = adapterName,
            protocolName = protocolText,
            provenance = provenance,
            battery12V = batVoltage,
            engineRpm = rpm,
            coolantTempC = coolantTemp,
            evMetrics = evMetrics,
            dtcList = dtcList,
            scannedEcus = ecuScans,
            rawLogExcerpt = protocolLog,
            dtcReadsComplete = dtcReadComplete,
            standardMetrics = standardObd,
            evProfileId = evProfileId
                ?.takeIf { allowExperimentalEvQueries && it == Ioniq5BmsParser.PROFILE_ID && propulsionType == PropulsionType.BEV },
            evMetricsValidation = evValidation,
            evMetricsSource = evMetrics
                ?.let { Ioniq5BmsParser.SOURCE }
        )
    }

    private fun logLine(
        lines: MutableList<String>,
        log: (String) -> Unit,
        line: String
    ) {
        // The line is appended before the callback runs, so the stored log and the onLog stream
        // list lines in the same order.
        lines += line
        log(line)
    }

    // Reads one mode 01 PID if the matching support set lists it, recording the outcome in replies.
    private suspend fun readPid(
        supported: Set<Int>?,
        supported21: Set<Int>?,
        supported41: Set<Int>?,
        replies: LinkedHashMap<String, String>,
        lines: MutableList<String>,
        log: (String) -> Unit,
        pid: Int,
        dataBytes: Int
    ): List<Int>? {
        // Each support set covers 32 PIDs. A PID above 0x60 has no block and is recorded as
        // SUPPORT_UNKNOWN without being sent.
        val supportedInBlock = when (pid) {
            in 0x01..0x20 -> supported
            in 0x21..0x40 -> supported21
            in 0x41..0x60 -> supported41
            else -> null
        }
        // Two hex digits after the mode: PID 0x0C gives "010C", which is both the command and the
        // status key.
        val key = "01%02X".format(pid)
        if (supportedInBlock == null) {
            replies[key] = "SUPPORT_UNKNOWN"
            return null
        }
        if (pid !in supportedInBlock) {
            replies[key] = "UNSUPPORTED"
            return null
        }
        logLine(lines, log, "TX: $key")
        val response = transport.sendCommand(key, timeoutMs = 6000L)
        logLine(lines, log, "RX: $response")
        val value = ObdFrameParser.readMode01Data(response, pid, dataBytes)
        // readMode01Data gets the expected byte count. A null result is stored as NO_RESPONSE, and
        // the caller then leaves that metric null.
        replies[key] = if (value == null) "NO_RESPONSE" else "READ"
        return value
    }

    /**
     * Covers ids 1 to A only. B, C and anything else return null, which makes runDiagnosis ask
     * ATDP.
     */
    private fun protocolDescription(protocol: String): String? = when (protocol) {
        "1" -> "SAE J1850 PWM"
        "2" -> "SAE J1850 VPW"
        "3" -> "ISO 9141-2"
        "4" -> "ISO 14230-4 KWP (5 baudios)"
        "5" -> "ISO 14230-4 KWP (inicio rápido)"
        "6" -> "ISO 15765-4 CAN (11 bits, 500 kbps)"
        "7" -> "ISO 15765-4 CAN (29 bits, 500 kbps)"
        "8" -> "ISO 15765-4 CAN (11 bits, 250 kbps)"
        "9" -> "ISO 15765-4 CAN (29 bits, 250 kbps)"
        "A" -> "SAE J1939 CAN (29 bits, 250 kbps)"
        else -> null
    }
}
