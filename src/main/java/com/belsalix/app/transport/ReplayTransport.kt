package com.belsalix.app.transport

import kotlinx.coroutines.delay

/**
 * Transporte de Replay (Demostración/Simulación Offline).
 * Emula las respuestas de un adaptador ELM327 real.
 * Permite testear el diálogo por Bluetooth sin tener el auto a mano.
 */
class ReplayTransport(private val profile: String = "kia_niro") : ObdTransport {
    private var connected = false

    /**
     * target is ignored, and connecting always succeeds after the simulated delay.
     */
    override suspend fun connect(target: String): Boolean {
        delay(350) // Simula conexión física
        connected = true
        return true
    }

    override suspend fun disconnect() {
        delay(100)
        connected = false
    }

    /**
     * timeoutMs is ignored, and every answer takes the fixed delay below.
     */
    override suspend fun sendCommand(cmd: String, timeoutMs: Long): String {
        if (!connected) return "ERROR: NO_CONECTADO"
        delay(120) // Simula latencia de comunicación del ELM327

        // Trimming and uppercasing let " atz" match, but inner spaces survive, so spaced and
        // compact forms are listed separately.
        val c = cmd.trim().uppercase()
        return when {
            c == "ATZ" -> "ELM327 v1.5"
            c == "ATE0" || c == "ATL0" || c == "ATS0" || c == "ATH0" || c == "ATSP0" -> "OK"
            c == "ATRV" -> if (profile == "kia_niro") "12.6V" else "12.4V"
            c == "ATDP" -> "ISO 15765-4 (CAN 11/500)"
            c == "ATDPN" -> "6"

            // OBD Mode 09 (VIN)
            c.startsWith("09 02") || c.startsWith("0902") -> {
                // Any profile other than "kia_niro" gets the second set of answers.
                if (profile == "kia_niro") {
                    "49 02 01 4B 4E 41 47\n49 02 02 44 38 31 34\n49 02 03 4C 35 31 32\n49 02 04 33 34 35 36"
                } else {
                    "49 02 01 57 56 57 5A\n49 02 02 5A 5A 31 4B\n49 02 03 5A 4A 57 30\n49 02 04 31 32 33 34"
                }
            }

            // OBD Mode 01 (PIDs)
            c == "01 00" || c == "0100" -> "41 00 BE 3E B8 11"
            // 0x0BB8 = 3000, and 3000 / 4 = 750 rpm.
            c == "01 0C" || c == "010C" -> "41 0C 0B B8" // RPM 750 (ralentí)
            c == "01 0D" || c == "010D" -> "41 0D 00"    // Velocidad = 0 km/h
            // 0x5A = 90, and minus the 40 offset that gives 50 °C.
            c == "01 05" || c == "0105" -> "41 05 5A"    // Temp motor = 50°C
            c == "01 5B" || c == "015B" -> if (profile == "kia_niro") "41 5B A8" else "NO DATA"

            // OBD Mode 03 (Fallas / DTCs)
            c == "03" -> {
                if (profile == "kia_niro") "43 01 04 20 00 00" // Código P0420 (Eficiencia catalizador Kia)
                else "43 00 00 00 00 00"                      // Sano
            }

            // OBD Mode 04 / 07 (Clear codes / Pending / Reset)
            c == "04" || c.startsWith("14") -> "44"
            c == "07" -> "47 00 00 00 00 00"

            else -> "NO DATA"
        }
    }

    override val isConnected: Boolean
        get() = connected

    override val connectionName: String
        get() = if (profile == "kia_niro") "Demostración Replay (Kia Niro PHEV)"
               else "Demostración Replay (VW Golf TSI)"
}
