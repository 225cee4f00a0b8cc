/*
 * Holds optional OBD readings, each null when not obtained, plus per-PID read status text keyed by
 * string.
 */
package com.belsalix.app.model

data class StandardObdMetrics(
    val calculatedLoadPct: Double? = null,
    val vehicleSpeedKmh: Int? = null,
    val intakeAirTempC: Int? = null,
    val massAirFlowGps: Double? = null,
    val controlModuleVoltage: Double? = null,
    val milOn: Boolean? = null,
    val ecuReportedDtcCount: Int? = null,
    val pidReadStatus: Map<String, String> = emptyMap()
)
