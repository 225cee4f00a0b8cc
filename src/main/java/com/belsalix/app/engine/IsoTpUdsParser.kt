/*
 * Extracts a UDS positive response (0x62 followed by a two-byte identifier) for one ECU header
 * from the text an adapter prints. The text is split into lines, only lines starting with the
 * header are kept, and each is turned into a byte frame. The payload is then rebuilt from a first
 * frame plus consecutive frames, from a single frame, or from a reply without framing. Any
 * malformed, incomplete or mismatched input gives null.
 */
package com.belsalix.app.engine

/**
 * Utilidades para frames ISO-TP/UDS devueltos por adaptadores ELM327.
 */
object IsoTpUdsParser {

    fun positiveResponse(raw: String, ecu: String, did: Int): List<Int>? {
        // Carriage returns, line feeds and the '>' prompt all split lines, and a leading line
        // index such as "0:" is removed.
        val lines = raw.uppercase().split('\r', '\n', '>')
            .map { it.trim().replace(Regex("^[0-9]+:\\s*"), "") }
            .filter { it.isNotBlank() }

        val frames = lines.mapNotNull { line ->
            val tokens = line.split(Regex("\\s+")).filter { it.isNotBlank() }
            if (tokens.size < 2 || tokens.first() != ecu.uppercase()) return@mapNotNull null
            // A lone "8" length token followed by exactly eight byte tokens is dropped, leaving
            // only the data bytes.
            val bytesTokens = tokens.drop(1).let { body ->
                if (body.firstOrNull() == "8" && body.drop(1).size == 8) body.drop(1) else body
            }
            val hex = bytesTokens.joinToString("")
            if (hex.length % 2 != 0 || !hex.matches(Regex("[0-9A-F]+"))) return@mapNotNull null
            hex.chunked(2).map { it.toInt(16) }.let { data ->
                if (data.size == 9 && data.firstOrNull() == 0x08) data.drop(1) else data
            }
        }
        if (frames.isEmpty()) return null

        val first = frames.first()
        if (first.isEmpty()) return null

        val payload = when {
            // The first-frame length is 12 bits, from the low nibble of byte 0 and byte 1: 0x10,
            // 0x3E gives 62. Its data starts at byte 2.
            first[0] and 0xF0 == 0x10 && first.size >= 3 -> {
                val length = ((first[0] and 0x0F) shl 8) or first[1]
                if (length !in 3..0x200) return null
                val collected = first.drop(2).toMutableList()
                var expectedSequence = 1
                for (cf in frames.drop(1)) {
                    // Frames after the declared length is reached are ignored.
                    if (collected.size >= length) break
                    // Sequence bytes must run 0x21 through 0x2F and then 0x20, in order. A gap or
                    // reordering aborts the whole reply.
                    if (cf.isEmpty() || cf[0] != (0x20 or (expectedSequence and 0x0F))) return null
                    collected += cf.drop(1)
                    expectedSequence++
                }
                if (collected.size < length) return null
                collected.take(length)
            }
            // In a single frame, the low nibble holds the data length, which must be between 3 and
            // 7.
            first[0] and 0xF0 == 0x00 -> {
                val length = first[0] and 0x0F
                if (length !in 3..7 || first.size < length + 1) return null
                first.drop(1).take(length)
            }
            first[0] == 0x62 -> first
            else -> return null
        }
        if (payload.size < 3 || payload[0] != 0x62) return null
        // The identifier is compared big-endian, so 0x0105 must appear as 0x01, 0x05.
        if (payload[1] != did shr 8 || payload[2] != did and 0xFF) return null
        return payload
    }
}
