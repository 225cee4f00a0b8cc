// Stand-in for an ELM327 adapter with a car behind it (not the real device): the car's side.
package com.belsalix.app.stubs

/**
 * What the stand-in's car holds and how its ECUs answer an OBD request: supported PIDs and their
 * values, stored (mode 03) and pending (mode 07) codes by ECU header, and an optional Ioniq 5 BMS.
 * Mode 04 clears the codes unless [acceptsErase] is off. [pluggedIn] off makes the adapter
 * unreachable, [silent] makes it read commands without answering.
 */
class CarState(
    var protocol: Char = '6',
    var volts: Double = 14.2,
    val ecus: List<String> = listOf("7E8", "7E9"),
    val pids: MutableMap<Int, List<Int>> = mutableMapOf(
        0x04 to listOf(0x4D), 0x05 to listOf(0x7B), 0x0C to listOf(0x0C, 0x30), 0x0D to listOf(0x00),
        0x0F to listOf(0x41), 0x10 to listOf(0x01, 0x2C), 0x42 to listOf(0x37, 0x78)
    ),
    val stored: MutableList<Pair<String, String>> =
        mutableListOf("P0300" to "7E8", "P0420" to "7E8", "P0171" to "7E8", "P0700" to "7E9"),
    val pending: MutableList<Pair<String, String>> = mutableListOf("P0113" to "7E8"),
    val bms: Bms? = null
) {
    @Volatile var pluggedIn = true
    @Volatile var silent = false
    @Volatile var acceptsErase = true

    /** Payloads by answering ECU header for a request sent to [target] (7DF: every OBD ECU). */
    fun answer(request: List<Int>, target: String): Map<String, List<Int>> {
        if (target == "7E4") {
            val did = if (request.size == 3 && request[0] == 0x22) (request[1] shl 8) or request[2] else -1
            return bms?.did(did)?.let { mapOf("7EC" to it) }.orEmpty()
        }
        return when (request.firstOrNull()) {
            0x01 -> request.getOrNull(1)?.let { pid -> pid(pid)?.let { mapOf("7E8" to listOf(0x41, pid) + it) } }.orEmpty()
            0x03 -> ecus.associateWith { dtcs(0x43, stored, it) }
            0x07 -> ecus.associateWith { dtcs(0x47, pending, it) }
            0x04 -> if (acceptsErase) {
                stored.clear()
                pending.clear()
                ecus.associateWith { listOf(0x44) }
            } else {
                ecus.associateWith { listOf(0x7F, 0x04, 0x22) }
            }
            else -> emptyMap()
        }
    }

    private fun pid(pid: Int): List<Int>? {
        val supported = pids.keys + 0x01
        return when {
            pid % 0x20 == 0 -> if (supported.none { it > pid }) null else {
                // Bit 31 is PID base+1; the last bit says the next range exists
                val mask = (1..32).filter { pid + it in supported || it == 32 && supported.any { s -> s > pid + 32 } }
                    .fold(0L) { acc, bit -> acc or (1L shl (32 - bit)) }
                (3 downTo 0).map { ((mask shr (8 * it)) and 0xFF).toInt() }
            }
            // Monitor status: MIL and the engine ECU's stored code count
            pid == 0x01 -> stored.count { it.second == "7E8" }.let { listOf((if (it > 0) 0x80 else 0) or it, 0x07, 0xE5, 0x00) }
            else -> pids[pid]
        }
    }

    private fun dtcs(mode: Int, codes: List<Pair<String, String>>, ecu: String): List<Int> {
        val mine = codes.filter { it.second == ecu }.map { it.first }
        // "P0300" -> 03 00: letter in the top two bits, then the first digits and the last byte
        return listOf(mode, mine.size) + mine.flatMap {
            listOf(("PCBU".indexOf(it[0]) shl 6) or it.substring(1, 3).toInt(16), it.substring(3).toInt(16))
        }
    }

    /** Ioniq 5 BMS values, encoded where the app's parser reads them in 220101 and 220105. */
    class Bms(
        val packVolts: Double = 697.4,
        val socPct: Double = 80.5,
        val sohPct: Double = 98.5,
        val cellMaxVolts: Double = 3.80,
        val cellMinVolts: Double = 3.76
    ) {
        fun did(did: Int): List<Int>? {
            val pack = Math.round(packVolts * 10).toInt()
            val soh = Math.round(sohPct * 10).toInt()
            val soc = Math.round(socPct * 2).toInt()
            val bytes = when (did) {
                0x0101 -> mapOf(5 to soc, 13 to (pack shr 8), 14 to (pack and 0xFF),
                    25 to Math.round(cellMaxVolts * 50).toInt(), 26 to Math.round(cellMinVolts * 50).toInt())
                0x0105 -> mapOf(26 to (soh shr 8), 27 to (soh and 0xFF), 32 to soc)
                else -> return null
            }
            return List(if (did == 0x0101) 62 else 45) { i ->
                when (i) { 0 -> 0x62; 1 -> did shr 8; 2 -> did and 0xFF; else -> bytes[i] ?: 0 }
            }
        }
    }

    companion object {
        /** A Hyundai Ioniq 5 on CAN 11/500 with no codes and a BMS behind 7E4/7EC. */
        fun ioniq5() = CarState(
            volts = 12.9, ecus = listOf("7E8"), pids = mutableMapOf(0x0D to listOf(0x00), 0x42 to listOf(0x32, 0x64)),
            stored = mutableListOf(), pending = mutableListOf(), bms = Bms()
        )
    }
}
