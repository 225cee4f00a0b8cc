package com.belsalix.app.engine

import com.belsalix.app.transport.ObdTransport

class Elm327Engine(private val transport: ObdTransport, private val log: (String) -> Unit = {}) {
    private fun runDiagnosisLog(
        lines: MutableList<String>,
        log: (String) -> Unit,
        line: String
    ) {
        lines += line
        log(line)
    }

    // Reads one mode 01 PID if the matching support set lists it, recording the outcome in replies.
    private suspend fun runDiagnosisReadPid(
        pid: Int,
        supported: Set<Int>?,
        supported21: Set<Int>?,
        supported41: Set<Int>?,
        replies: LinkedHashMap<String, String>,
        lines: MutableList<String>,
        log: (String) -> Unit,
        dataBytes: Int
    ): List<Int>? {
        // Each support set covers one 32-PID block: 0x01–0x20, 0x21–0x40, 0x41–0x60. A PID outside
        // these ranges, or one whose set is null, is recorded as SUPPORT_UNKNOWN and never sent.
        val basePid = when (pid) {
            in 0x01..0x20 -> supported
            in 0x21..0x40 -> supported21
            in 0x41..0x60 -> supported41
            else -> null
        }
        // Uppercase two-digit hex after the mode, e.g. pid 0x0C gives "010C", which is both the
        // command sent and the replies key.
        val key = "01%02X".format(pid)
        if (basePid == null) {
            replies[key] = "SUPPORT_UNKNOWN"
            return null
        }
        if (pid !in basePid) {
            replies[key] = "UNSUPPORTED"
            return null
        }
        runDiagnosisLog(lines, log, "TX: $key")
        val response = transport.sendCommand(key, timeoutMs = 6000L)
        runDiagnosisLog(lines, log, "RX: $response")
        val value = ObdFrameParser.readMode01Data(response, pid, dataBytes)
        // A reply that the parser cannot turn into dataBytes values counts as NO_RESPONSE, so a
        // garbled answer looks the same as silence.
        replies[key] = if (value == null) "NO_RESPONSE" else "READ"
        return value
    }

    // Keys are the single-character protocol numbers 1–9 and A; any other value, including "0",
    // gives null.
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
