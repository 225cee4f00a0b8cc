package com.belsalix.app.model

/**
 * Métricas de batería de alto voltaje extraídas por PID de fabricante.
 * Todos los campos son opcionales.
 */
data class EvBatteryMetrics(
    val packVoltage: Double?,
    val stateOfChargePct: Double?,
    val stateOfHealthPct: Double?,
    val cellDeltaMv: Double?,
    val highVoltageIsolationOk: Boolean?
)
