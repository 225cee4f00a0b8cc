/*
 * Turns two raw adapter replies, for identifiers 0x0101 and 0x0105 from header 7EC, into battery
 * metrics. Each reply is first reassembled by IsoTpUdsParser.positiveResponse, then values are
 * read from fixed byte offsets and scaled. Any value outside its plausible range becomes null
 * instead of a wrong number. The result is null only when all four derived values are missing.
 */
package com.belsalix.app.engine

import com.belsalix.app.model.EvBatteryMetrics

/** Hyundai Ioniq 5 — fuentes: github.com/Iternio-Planning-AB/ev-obd-pids */
object Ioniq5BmsParser {
    const val SOURCE =
        "https://github.com/Iternio-Planning-AB/ev-obd-pids/blob/1cb4f34b1d50208d99de5a0d019667a5340f9f25/hkmc/Ioniq5.json"
    const val PROFILE_ID = "ioniq5-lab"

    fun parse(raw0101: String, raw0105: String): EvBatteryMetrics? {
        val p01 = IsoTpUdsParser.positiveResponse(raw0101, "7EC", 0x0101)
        val p05 = IsoTpUdsParser.positiveResponse(raw0105, "7EC", 0x0105)

        // Pack voltage is a big-endian 16-bit value in bytes 13–14, in tenths of a volt: 0x1C,
        // 0x20 gives 7200, so 720.0 V, which is kept.
        val packV = p01?.takeIf { it.size > 14 }?.let {
            parseBounded(((it[13] shl 8) + it[14]) / 10.0, 550.0, 950.0)
        }
        // Bytes are in half-percent steps, so 150 gives 75.0. Byte 5 of 0x0101 is used only when
        // byte 32 of 0x0105 is absent or out of range.
        var soc = p05?.getOrNull(32)?.let { parseBounded(it / 2.0, 0.0, 100.0) }
        if (soc == null) soc = p01?.getOrNull(5)?.let { parseBounded(it / 2.0, 0.0, 100.0) }

        val soh = p05?.takeIf { it.size > 27 }?.let {
            parseBounded(((it[26] shl 8) + it[27]) / 10.0, 0.0, 100.0)
        }
        // Cell voltages are single bytes in 20 mV steps, so 190 gives 3.8 V; byte 26 is the
        // minimum and byte 25 the maximum.
        val cellMin = p01?.getOrNull(26)?.let { parseBounded(it / 50.0, 2.8, 4.2) }
        val cellMax = p01?.getOrNull(25)?.let { parseBounded(it / 50.0, 2.8, 4.2) }
        // The spread is given in millivolts, so 3.80 and 3.82 V give 20.0; a maximum below the
        // minimum yields null.
        val delta = if (cellMin != null && cellMax != null && cellMax >= cellMin) (cellMax - cellMin) * 1000.0 else null

        if (packV == null && soc == null && soh == null && delta == null) return null
        return EvBatteryMetrics(
            packVoltage = packV,
            stateOfChargePct = soc,
            stateOfHealthPct = soh,
            cellDeltaMv = delta,
            highVoltageIsolationOk = null
        )
    }

    /**
     * Bounds are inclusive, and a null input stays null.
     */
    private fun parseBounded(v: Double?, min: Double, max: Double): Double? =
        v?.takeIf { it in min..max }
}
