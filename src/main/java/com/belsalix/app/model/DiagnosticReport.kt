/*
 * Holds one saved vehicle diagnostic scan and converts it to and from JSON text with org.json.
 * toJsonString writes every field into a JSON tree and prints it indented. fromJson reads that
 * text back leniently: it accepts older key names and unit-suffixed strings, and fills defaults
 * for anything missing. The derived properties (provenance flags, parsed timestamp, summary
 * strings, derivedChecks) are recomputed from the stored fields on each access. Some data does not
 * survive a round trip: per-ECU DTC lists come back empty, and the two descriptive "source" texts
 * are written but never read back.
 */
package com.belsalix.app.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * As a data class, equality and copy() cover every constructor field, including the raw log
 * excerpt and the optional EV metadata strings.
 */
data class DiagnosticReport(
    val id: String,
    val timestampUtc: String,
    val carName: String,
    val propulsionType: PropulsionType,
    val adapterName: String,
    val protocolName: String?,
    val provenance: ReportProvenance,
    val battery12V: Double?,
    val engineRpm: Int?,
    val coolantTempC: Int?,
    val evMetrics: EvBatteryMetrics?,
    val dtcList: List<DtcItem>,
    val scannedEcus: List<EcuScanResult>,
    val rawLogExcerpt: List<String> = emptyList(),
    // Snapshot pre-borrado y completitud de lecturas DTC
    val preEraseSnapshot: Boolean = false,
    val dtcReadsComplete: Boolean = false,
    // Métricas estándar OBD-II (SAE J1979 Mode 01)
    val standardMetrics: StandardObdMetrics? = null,
    // Métricas EV
    val evProfileId: String? = null,
    val evMetricsValidation: String? = null,
    val evMetricsSource: String? = null,
) {
    /**
     * UNKNOWN_LEGACY is neither real nor demo, so both flags can be false for older reports.
     */
    val isRealVehicle: Boolean get() = provenance == ReportProvenance.VEHICLE_REAL
    val isDemo: Boolean get() = provenance == ReportProvenance.SYNTHETIC_DEMO

    /**
     * timestampUtc as a date; a missing or unparsable timestamp gives the epoch, so the report
     * still shows.
     */
    val timestamp: Date
        get() = runCatching {
            // A new formatter is built on every access, so no formatter instance is shared. The
            // pattern needs a literal trailing Z and whole seconds, so text with fractional
            // seconds or a numeric offset fails and ends as Date(0).
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(timestampUtc)
        }.getOrNull() ?: Date(0)

    // Summary readings shown on history cards; a report holds a single snapshot of each, "—" when it holds none.
    val maxRpm: String get() = engineRpm?.toString() ?: "—"
    /**
     * Both speed strings come from the one vehicleSpeedKmh reading, so speedMax always equals
     * speedLimit.
     */
    val speedLimit: String get() = standardMetrics?.vehicleSpeedKmh?.toString() ?: "—"
    val speedMax: String get() = speedLimit

    /**
     * Checks computed from what the report already holds: 12 V supply, MIL and the DTC read.
     */
    val derivedChecks: List<DerivedCheck>
        get() = listOfNotNull(
            battery12V?.let {
                // Lower bounds are inclusive: 12.2 passes, 12.0 warns and 11.79 fails.
                val status = when {
                    it >= 12.2 -> CheckStatus.PASS
                    it >= 11.8 -> CheckStatus.WARN
                    else -> CheckStatus.FAIL
                }
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale, so
                // 12.04 shows as "12.0 V".
                DerivedCheck("12 V", String.format(Locale.ROOT, "%.1f V", it), status)
            },
            standardMetrics?.milOn?.let {
                // A null milOn yields no MIL entry. listOfNotNull drops nulls, so the list holds
                // zero to three checks. The DTC-read check below is dropped entirely for
                // UNKNOWN_LEGACY reports, because takeIf returns null for them.
                DerivedCheck("MIL", if (it) "encendida" else "apagada", if (it) CheckStatus.FAIL else CheckStatus.PASS)
            },
            DerivedCheck(
                "Lectura DTC",
                if (dtcReadsComplete) "completa" else "incompleta",
                if (dtcReadsComplete) CheckStatus.PASS else CheckStatus.WARN
            ).takeIf { provenance != ReportProvenance.UNKNOWN_LEGACY }
        )

    /**
     * Nullable top-level scalars are written as explicit JSON null, so their keys are always
     * present. The three EV metadata strings are left out when null instead.
     */
    fun toJsonString(): String {
        val rootJson = JSONObject()
        rootJson.put("id", id)
        rootJson.put("timestampUtc", timestampUtc)
        rootJson.put("carName", carName)
        rootJson.put("propulsionType", propulsionType.name)
        rootJson.put("adapterName", adapterName)
        // org.json removes a key when put receives a Kotlin null, so JSONObject.NULL is needed to
        // keep the key present with a null value.
        rootJson.put("protocolName", protocolName ?: JSONObject.NULL)
        rootJson.put("provenance", provenance.name)
        // The smart-cast Double goes through put(String, double), which throws JSONException for
        // NaN or infinite values.
        if (battery12V != null) rootJson.put("battery12V", battery12V) else rootJson.put("battery12V", JSONObject.NULL)
        if (engineRpm != null) rootJson.put("engineRpm", engineRpm) else rootJson.put("engineRpm", JSONObject.NULL)
        if (coolantTempC != null) rootJson.put("coolantTempC", coolantTempC) else rootJson.put("coolantTempC", JSONObject.NULL)
        rootJson.put("preEraseSnapshot", preEraseSnapshot)
        rootJson.put("dtcReadsComplete", dtcReadsComplete)
        // This constant note is written on every save and ignored by fromJson.
        rootJson.put("battery12VSource", "ELM327 ATRV: alimentación medida por el adaptador; no prueba la salud de la batería")
        if (evProfileId != null) rootJson.put("evProfileId", evProfileId)
        if (evMetricsValidation != null) rootJson.put("evMetricsValidation", evMetricsValidation)
        if (evMetricsSource != null) rootJson.put("evMetricsSource", evMetricsSource)
        
        // put returns the JSONObject, so the let block never yields null. The elvis branch runs
        // only when standardMetrics itself is null.
        standardMetrics?.let { metrics ->
            val jsonStandardMetrics = JSONObject()
            jsonStandardMetrics.put("source", "SAE J1979 Modo 01; ECU OBD sin atribución si no hay cabecera")
            // Inside this block, null metrics are omitted instead of written as null; metricDouble
            // and metricInt treat an absent key as null, so both forms read back the same.
            metrics.calculatedLoadPct?.let { jsonStandardMetrics.put("calculatedLoadPct", it) }
            metrics.vehicleSpeedKmh?.let { jsonStandardMetrics.put("vehicleSpeedKmh", it) }
            metrics.intakeAirTempC?.let { jsonStandardMetrics.put("intakeAirTempC", it) }
            metrics.massAirFlowGps?.let { jsonStandardMetrics.put("massAirFlowGps", it) }
            metrics.controlModuleVoltage?.let { jsonStandardMetrics.put("controlModuleVoltage", it) }
            metrics.milOn?.let { jsonStandardMetrics.put("milOn", it) }
            metrics.ecuReportedDtcCount?.let { jsonStandardMetrics.put("ecuReportedDtcCount", it) }
            // The status map is copied into a nested object keyed by the same strings.
            jsonStandardMetrics.put("pidReadStatus", JSONObject(metrics.pidReadStatus))
            rootJson.put("standardMetrics", jsonStandardMetrics)
        } ?: rootJson.put("standardMetrics", JSONObject.NULL)
        
        // Missing EV readings are omitted key by key; an empty evMetrics object still round-trips
        // to an EvBatteryMetrics with all fields null.
        if (evMetrics != null) {
            val evJson = JSONObject()
            evMetrics.packVoltage?.let { evJson.put("packVoltage", it) }
            evMetrics.stateOfChargePct?.let { evJson.put("stateOfChargePct", it) }
            evMetrics.stateOfHealthPct?.let { evJson.put("stateOfHealthPct", it) }
            evMetrics.cellDeltaMv?.let { evJson.put("cellDeltaMv", it) }
            evMetrics.highVoltageIsolationOk?.let { evJson.put("highVoltageIsolationOk", it) }
            rootJson.put("evMetrics", evJson)
        } else {
            rootJson.put("evMetrics", JSONObject.NULL)
        }
        
        // Each DTC is written with its causes and checks as plain string arrays, in list order.
        val jsonDtcArray = JSONArray()
        dtcList.forEach { dtc ->
            val dtcJson = JSONObject()
            dtcJson.put("code", dtc.code)
            dtcJson.put("status", dtc.status.name)
            dtcJson.put("ecuHeader", dtc.ecuHeader)
            dtcJson.put("title", dtc.title)
            dtcJson.put("definition", dtc.definition)
            dtcJson.put("source", dtc.source)
            
            val causesJsonArray = JSONArray()
            dtc.causes.forEach { causesJsonArray.put(it) }
            dtcJson.put("causes", causesJsonArray)
            
            val checksJsonArray = JSONArray()
            dtc.checks.forEach { checksJsonArray.put(it) }
            dtcJson.put("checks", checksJsonArray)
            
            jsonDtcArray.put(dtcJson)
        }
        rootJson.put("dtcList", jsonDtcArray)
        
        // Only four summary fields per ECU are written; the ECU's own DTC list is not, which is
        // why fromJson rebuilds it as empty.
        val jsonEcuArray = JSONArray()
        scannedEcus.forEach { ecu ->
            val ecuJson = JSONObject()
            ecuJson.put("ecuId", ecu.ecuId)
            ecuJson.put("name", ecu.name)
            ecuJson.put("responded", ecu.responded)
            ecuJson.put("dtcCount", ecu.dtcCount)
            jsonEcuArray.put(ecuJson)
        }
        rootJson.put("scannedEcus", jsonEcuArray)
        
        val jsonRawArray = JSONArray()
        rawLogExcerpt.forEach { jsonRawArray.put(it) }
        rootJson.put("rawLogExcerpt", jsonRawArray)
        
        // An indent of 2 makes the output multi-line.
        return rootJson.toString(2)
    }

    companion object {
        /**
         * Throws JSONException when the text is not a JSON object, or when an element of dtcList
         * or scannedEcus is not an object.
         */
        @Throws(JSONException::class)
        fun fromJson(jsonStr: String): DiagnosticReport {
            val root = JSONObject(jsonStr)
            
            val idStr = root.optString("id", "RPT-LEGACY")
            // Reads the older "timestamp" key when the newer one is missing. With neither key
            // present the result is an empty string, which the timestamp property turns into
            // Date(0).
            val timestamp = root.optString("timestampUtc", root.optString("timestamp", ""))
            val car = root.optString("carName", "Vehículo no especificado")
            val pTypeStr = root.optString("propulsionType", "ICE_GASOLINE")
            // valueOf needs the exact enum name. Case-insensitive PHEV, BEV and HEV are caught by
            // hand, so "bev" becomes BEV, and anything else unrecognised becomes ICE_GASOLINE.
            val pType = try {
                PropulsionType.valueOf(pTypeStr)
            } catch (e: Exception) {
                if (pTypeStr.equals("PHEV", ignoreCase = true)) PropulsionType.PHEV
                else if (pTypeStr.equals("BEV", ignoreCase = true)) PropulsionType.BEV
                else if (pTypeStr.equals("HEV", ignoreCase = true)) PropulsionType.HEV
                else PropulsionType.ICE_GASOLINE
            }
            // Lookup order is adapterName, then the older dongleName, then "ELM327".
            val adapter = root.optString("adapterName", root.optString("dongleName", "ELM327"))
            // isNull is true for a missing key as well as a JSON null, so protocol is null only
            // when neither protocolName nor protocol holds a value.
            val protocol = if (root.isNull("protocolName") && root.isNull("protocol")) null
                           else root.optString("protocolName", root.optString("protocol", ""))
            
            // Sin procedencia explícita (informes antiguos) se deduce de "isSimulated"
            val provStr = root.optString("provenance", "")
            // A provenance name that matches no enum constant becomes UNKNOWN_LEGACY instead of
            // failing the load.
            val provVal = if (provStr.isNotEmpty()) {
                try { ReportProvenance.valueOf(provStr) } catch (e: Exception) { ReportProvenance.UNKNOWN_LEGACY }
            } else {
                if (root.optBoolean("isSimulated", false)) ReportProvenance.SYNTHETIC_DEMO else ReportProvenance.UNKNOWN_LEGACY
            }
            
            // Accepts a JSON number or a string with a volt suffix. "12.4 V" loses the V and trims
            // to 12.4; text that still won't parse gives null.
            val batt = if (root.isNull("battery12V")) null
                       else {
                           val bRaw = root.opt("battery12V")
                           if (bRaw is Number) bRaw.toDouble() 
                           else bRaw?.toString()?.replace("V", "")?.trim()?.toDoubleOrNull()
                       }
            // The isNull check keeps a missing key null. optInt also coerces numeric strings such
            // as "850" and returns 0 for non-numeric values.
            val rpm = if (root.isNull("engineRpm")) null else root.optInt("engineRpm")
            val temp = if (root.isNull("coolantTempC")) null else root.optInt("coolantTempC")
            val preEraseSnapshot = root.optBoolean("preEraseSnapshot", false)
            // optJSONObject gives null both when the key is missing and when its value is not an
            // object.
            val standardMetricsObj = root.optJSONObject("standardMetrics")
            val standardMetrics = standardMetricsObj?.let { json ->
                StandardObdMetrics(
                    calculatedLoadPct = json.metricDouble("calculatedLoadPct"),
                    vehicleSpeedKmh = json.metricInt("vehicleSpeedKmh"),
                    intakeAirTempC = json.metricInt("intakeAirTempC"),
                    massAirFlowGps = json.metricDouble("massAirFlowGps"),
                    controlModuleVoltage = json.metricDouble("controlModuleVoltage"),
                    milOn = if (json.isNull("milOn")) null else json.optBoolean("milOn"),
                    ecuReportedDtcCount = json.metricInt("ecuReportedDtcCount"),
                    pidReadStatus = json.optJSONObject("pidReadStatus")
                        ?.let { statuses ->
                            buildMap {
                                // Copies every status entry, turning each value into its string
                                // form with optString.
                                val iterator = statuses.keys()
                                while (iterator.hasNext()) {
                                    val key = iterator.next()
                                    put(key, statuses.optString(key))
                                }
                            }
                        } ?: emptyMap()
                )
            }
            
            val evMetricsObj = if (!root.isNull("evMetrics")) root.optJSONObject("evMetrics") else null
            // EV values may be numbers or strings carrying a unit, and older keys soc, soh and
            // deltaCellMv are read when the newer ones are absent. For example, "87 %" strips to
            // 87.0; anything unparsable becomes null.
            val evMetrics = evMetricsObj?.let { ev ->
                EvBatteryMetrics(
                    packVoltage = if (ev.isNull("packVoltage")) null else ev.opt("packVoltage")?.toString()?.replace("V", "")?.trim()?.toDoubleOrNull(),
                    stateOfChargePct = if (ev.isNull("stateOfChargePct") && ev.isNull("soc")) null else (ev.opt("stateOfChargePct") ?: ev.opt("soc"))?.toString()?.replace("%", "")?.trim()?.toDoubleOrNull(),
                    stateOfHealthPct = if (ev.isNull("stateOfHealthPct") && ev.isNull("soh")) null else (ev.opt("stateOfHealthPct") ?: ev.opt("soh"))?.toString()?.replace("%", "")?.trim()?.toDoubleOrNull(),
                    cellDeltaMv = if (ev.isNull("cellDeltaMv") && ev.isNull("deltaCellMv")) null else (ev.opt("cellDeltaMv") ?: ev.opt("deltaCellMv"))?.toString()?.replace("mV", "")?.trim()?.toDoubleOrNull(),
                    highVoltageIsolationOk = if (ev.isNull("highVoltageIsolationOk")) null else ev.optBoolean("highVoltageIsolationOk")
                )
            }
            
            val dtcsList = mutableListOf<DtcItem>()
            val dtcArray = root.optJSONArray("dtcList")
            if (dtcArray != null) {
                for (i in 0 until dtcArray.length()) {
                    val obj = dtcArray.getJSONObject(i)
                    // A missing or unrecognised status falls back to CONFIRMED.
                    val statusVal = try {
                        DtcStatus.valueOf(obj.optString("status", "CONFIRMED"))
                    } catch (e: Exception) {
                        DtcStatus.CONFIRMED
                    }
                    
                    val causesList = mutableListOf<String>()
                    val causesArray = obj.optJSONArray("causes")
                    if (causesArray != null) {
                        for (j in 0 until causesArray.length()) {
                            // Entries are read by index in order, so causes and checks keep their
                            // saved order.
                            causesList.add(causesArray.getString(j))
                        }
                    }
                    
                    val checksList = mutableListOf<String>()
                    val checksArray = obj.optJSONArray("checks")
                    if (checksArray != null) {
                        for (j in 0 until checksArray.length()) {
                            checksList.add(checksArray.getString(j))
                        }
                    }
                    
                    // Missing DTC fields get display defaults. ecuHeader falls back to the older
                    // ecuName key, then to "ECU".
                    dtcsList.add(DtcItem(
                        code = obj.optString("code", "P0000"),
                        status = statusVal,
                        ecuHeader = obj.optString("ecuHeader", obj.optString("ecuName", "ECU")),
                        title = obj.optString("title", "Aviso de diagnosis"),
                        definition = obj.optString("definition", ""),
                        source = obj.optString("source", "OBD-II"),
                        causes = causesList,
                        checks = checksList,
                    ))
                }
            }
            
            // A missing responded flag counts as true and a missing dtcCount as 0. dtcs is always
            // empty because toJsonString never writes it.
            val ecusList = mutableListOf<EcuScanResult>()
            val ecuArray = root.optJSONArray("scannedEcus")
            if (ecuArray != null) {
                for (i in 0 until ecuArray.length()) {
                    val obj = ecuArray.getJSONObject(i)
                    ecusList.add(EcuScanResult(
                        ecuId = obj.optString("ecuId"),
                        name = obj.optString("name"),
                        responded = obj.optBoolean("responded", true),
                        dtcCount = obj.optInt("dtcCount", 0),
                        dtcs = emptyList()
                    ))
                }
            }
            
            val rawList = mutableListOf<String>()
            val rawArray = root.optJSONArray("rawLogExcerpt")
            if (rawArray != null) {
                for (i in 0 until rawArray.length()) {
                    rawList.add(rawArray.getString(i))
                }
            }
            
            val dtcReadsComplete = root.optBoolean("dtcReadsComplete", false)
            // optString gives an empty string for a missing key, and takeIf turns blank text into
            // null, so absent and blank values both load as null.
            val evProfileId = root.optString("evProfileId").takeIf { it.isNotBlank() }
            val evMetricsValidation = root.optString("evMetricsValidation").takeIf { it.isNotBlank() }
            val evMetricsSource = root.optString("evMetricsSource").takeIf { it.isNotBlank() }

            return DiagnosticReport(
                id = idStr,
                timestampUtc = timestamp,
                carName = car,
                propulsionType = pType,
                adapterName = adapter,
                protocolName = protocol,
                provenance = provVal,
                battery12V = batt,
                engineRpm = rpm,
                coolantTempC = temp,
                evMetrics = evMetrics,
                dtcList = dtcsList,
                scannedEcus = ecusList,
                rawLogExcerpt = rawList,
                preEraseSnapshot = preEraseSnapshot,
                dtcReadsComplete = dtcReadsComplete,
                standardMetrics = standardMetrics,
                evProfileId = evProfileId,
                evMetricsValidation = evMetricsValidation,
                evMetricsSource = evMetricsSource
            )
        }

        /**
         * Only true JSON numbers count here. A string such as "12.5" gives null, unlike the
         * top-level battery parsing, which strips units and parses text.
         */
        private fun JSONObject.metricDouble(key: String): Double? = when (val value = opt(key)) {
            null, JSONObject.NULL -> null
            else -> (value as? Number)?.toDouble()
        }

        /**
         * Number.toInt truncates toward zero, so a stored 45.9 reads as 45.
         */
        private fun JSONObject.metricInt(key: String): Int? = when (val value = opt(key)) {
            null, JSONObject.NULL -> null
            else -> (value as? Number)?.toInt()
        }
    }
}
