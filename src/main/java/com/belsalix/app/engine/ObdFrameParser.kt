/*
 * Turns raw text replies from an OBD adapter into values: trouble codes, supported PID sets, Mode
 * 01 readings, battery voltage and erase acknowledgements. Most readers pass the text through
 * parseFrames, which splits it into lines, separates an optional CAN header and strips
 * single-frame length and padding bytes. readDtcs also sends the frames through assembleIsoTp to
 * join multi-frame messages, then decodes two-byte codes with decodeHexToDtc and attaches
 * descriptive text with enrichDtc. Adapter error text is detected on the cleaned string by isError
 * before any frame parsing counts. The object keeps no state between calls, so its functions can
 * be called in any order.
 */
package com.belsalix.app.engine

import com.belsalix.app.model.DtcItem
import com.belsalix.app.model.DtcStatus

object ObdFrameParser {
    /**
     * NO_RESPONSE covers a blank reply or NO DATA, and ERROR covers any text matched by isError.
     * MALFORMED covers frames that cannot be decoded or a broken multi-frame message. VALID is
     * used otherwise.
     */
    enum class ReplyState {
        VALID, NO_RESPONSE, ERROR, MALFORMED
    }

    /**
     * responseHeaders gathers the header of every reply frame that was examined, even one that
     * yields no codes. It stays empty for headerless replies and for results returned early.
     */
    data class DtcReadResult(
        val state: ReplyState,
        val codes: List<DtcItem>,
        val responseHeaders: Set<String> = emptySet(),
    )

    fun cleanResponse(raw: String): String {
        /**
         * The prompt character is removed and line breaks become spaces, so a multi-line reply
         * reads as one string for the substring tests that callers run on it.
         */
        return raw.replace(">", "").replace("\r", " ").replace("\n", " ").trim()
    }

    fun parseBatteryVoltage(raw: String): Double? {
        // Uppercasing lets a lowercase "v" unit match and makes the error-word checks case-blind.
        val clean = cleanResponse(raw).uppercase()
        
        if (isError(clean) || clean.contains("NO DATA")) {
            return null
        }

        // Busca un patrón como "12.5V" o "12.5 V"
        val match = Regex("(?:^|\\s)([0-9]{1,2}\\.[0-9]{1,2})\\s*V(?:$|\\s)").find(clean)
        // For a reply "12.5V\r>" the cleaned text is "12.5V", so the result is 12.5. A whole
        // number such as "12V" has no decimal part and gives null, as does a number glued to other
        // characters on its left.
        return match?.groupValues?.get(1)?.toDoubleOrNull()
    }
    /**
     * Behaves like readDtcs with the CAN layout but drops the state and headers, so NO DATA,
     * adapter errors and malformed replies all come back as an empty list.
     */
    fun parseDtcResponse(raw: String, status: DtcStatus): List<DtcItem> =
        readDtcs(raw, status).codes

    /**
     * canProtocol selects the layout. With true, the second byte is the code count; with false,
     * code pairs follow the service byte directly. A null value reports MALFORMED as soon as a
     * reply frame is found.
     */
    fun readDtcs(raw: String, status: DtcStatus, canProtocol: Boolean? = true): DtcReadResult {
        val clean = cleanResponse(raw).uppercase()
        if (clean.isBlank() || clean.contains("NO DATA")) return DtcReadResult(ReplyState.NO_RESPONSE, emptyList())
        if (isError(clean)) return DtcReadResult(ReplyState.ERROR, emptyList())

        // This is the positive-reply service byte expected for each status. Frames that start with
        // any other byte, such as echoed requests, are ignored.
        val reply = when(status) {
            DtcStatus.CONFIRMED -> 0x43
            DtcStatus.PENDING -> 0x47
            DtcStatus.PERMANENT -> 0x4A
        }

        // The raw text is used rather than clean, because parseFrames needs the line breaks to
        // separate frames.
        val assembly = assembleIsoTp(parseFrames(raw))
        val replyFrames = assembly.first.filter { it.bytes.firstOrNull() == reply }
        // If no frame begins with the expected reply byte, the whole reply counts as MALFORMED
        // even when it held other data.
        if (replyFrames.isEmpty()) return DtcReadResult(ReplyState.MALFORMED, emptyList())

        val result = mutableListOf<DtcItem>()
        val responseHeaders = mutableSetOf<String>()
        for (frame in replyFrames) {
            val data = frame.bytes
            frame.header?.let { responseHeaders += it }
            // Every failure inside the loop returns an empty list, discarding codes already
            // decoded from earlier frames.
            if (data.size < 2) return DtcReadResult(ReplyState.MALFORMED, emptyList())
            if (canProtocol == null) return DtcReadResult(ReplyState.MALFORMED, emptyList())
            val dataStart = if (canProtocol) 2 else 1
            // On CAN, the frame 43 01 01 13 gives count 1 with its pair at indexes 2 and 3. For a
            // legacy frame, 43 01 13 00 00 00 00 has seven bytes, which gives (7 - 1) / 2 = 3
            // pairs starting at index 1.
            val numCodes = if (canProtocol) data[1] else (data.size - 1) / 2
            // The cap of 32 and the size check keep every pair index inside data. A legacy body
            // with an odd byte count cannot form whole pairs and is rejected.
            if (numCodes > 32 || data.size < dataStart + numCodes * 2 || (!canProtocol && (data.size - 1) % 2 != 0)) {
                return DtcReadResult(ReplyState.MALFORMED, emptyList())
            }
            
            for (i in 0 until numCodes) {
                val a = data[dataStart + i * 2]
                val b = data[dataStart + i * 2 + 1]
                // Legacy frames fill unused pairs with 00 00, so these are skipped. On CAN the
                // count covers only real codes, so a zero pair marks the frame malformed.
                if (a == 0 && b == 0) {
                    if (canProtocol) return DtcReadResult(ReplyState.MALFORMED, emptyList())
                    continue
                }
                // For a = 0x01 and b = 0x13 this gives "0113", which decodeHexToDtc turns into
                // "P0113".
                val hexCode = String.format("%02X%02X", a, b)
                val decoded = decodeHexToDtc(hexCode)
                    ?: return DtcReadResult(ReplyState.MALFORMED, emptyList())
                val ecuSource = frame.header?.let { "ECU OBD $it" } ?: "Origen OBD no identificado"
                // The same code from the same ECU is listed once. The same code under two headers
                // gives two items, and all headerless frames share one source label.
                if (result.none { it.code == decoded && it.ecuHeader == ecuSource }) result += enrichDtc(decoded, status, ecuSource)
            }
        }
        // A multi-frame assembly problem still returns the codes gathered from the frames that did
        // assemble, but the state is MALFORMED.
        return DtcReadResult(
            if (assembly.second) ReplyState.MALFORMED else ReplyState.VALID,
            result,
            responseHeaders,
        )
    }

    /**
     * Returns the frame list with each multi-frame message replaced by one frame holding its
     * joined payload, plus a flag that is set when any message was short, had a bad length or had
     * a stray consecutive frame.
     */
    private fun assembleIsoTp(frames: List<ObdFrame>): Pair<List<ObdFrame>, Boolean> {
        val assembled = mutableListOf<ObdFrame>()
        var index = 0
        var malformed = false
        val consumed = mutableSetOf<Int>()
        while (index < frames.size) {
            if (index in consumed) { index++; continue }
            val current = frames[index]
            val bytes = current.bytes
            if (bytes.size >= 3 && bytes[0] in 0x10..0x1F) {
                // The length spans the low nibble of the first byte and all of the second byte.
                // For 10 0E the message is 14 bytes, and this first frame supplies the bytes after
                // those two PCI bytes.
                val length = ((bytes[0] and 0x0F) shl 8) or bytes[1]
                if (length !in 2..256) {
                    malformed = true
                    index++
                    continue
                }
                val payload = bytes.drop(2).toMutableList()
                var expectedSequence = 1
                index++
                var scan = index
                // Collection stops once enough payload is gathered, so later frames with the same
                // header stay available as separate messages.
                while (payload.size < length && scan < frames.size) {
                    val continuation = frames[scan]
                    // Continuations are matched by header, so frames of another ECU interleaved
                    // with this message are passed over and left for that ECU's own message.
                    if (continuation.header != current.header) { scan++; continue }
                    val value = continuation.bytes.firstOrNull() ?: break
                    // Consecutive frames must carry 0x2N with N following 1, 2, ... modulo 16; a
                    // gap ends collection for this message.
                    if (value != 0x20 or (expectedSequence and 0x0F)) break
                    payload.addAll(continuation.bytes.drop(1))
                    consumed += scan
                    // expectedSequence is never reset within a message: 1 expects 0x21, 15 expects
                    // 0x2F and 16 wraps to 0x20.
                    expectedSequence++
                    scan++
                }
                // A short message flags the whole read malformed; index already points past the
                // first frame, and the consumed frames are skipped when reached.
                if (payload.size < length) {
                    malformed = true
                    continue
                }
                // The last consecutive frame can carry padding, and take(length) cuts it off. For
                // example, 6 + 7 + 7 bytes gathered for a length of 14 keeps only the first 14.
                assembled += ObdFrame(current.header, payload.take(length))
                continue
            } else if (bytes.firstOrNull() in 0x20..0x2F) {
                malformed = true
                index++
                continue
            } else {
                // Single frames were already stripped of their PCI byte in parseFrames and pass
                // through unchanged.
                assembled += current
            }
            index++
        }
        return assembled to malformed
    }

    /**
     * Matching is by substring, so any reply containing one of these words or a "?" anywhere
     * counts as an error.
     */
    private fun isError(value: String): Boolean = listOf("ERROR", "UNABLE", "STOPPED", "CAN ERROR", "?").any { it in value }

    /**
     * header holds the three- or eight-hex-digit token that opened the line, or null. bytes holds
     * values from 0 to 255.
     */
    private data class ObdFrame(val header: String?, val bytes: List<Int>)

    private fun parseFrames(raw: String): List<ObdFrame> = raw.uppercase()
        .split('\r', '\n', '>')
        .mapNotNull { line ->
            val clean = line.trim().substringAfter(": ", line.trim())
            if (clean.isBlank()) return@mapNotNull null
            val tokens = clean.split(Regex("\\s+")).filter { it.isNotBlank() }
            /**
             * A header is taken only when another token follows it and it has 3 or 8 hex digits,
             * so two-digit data tokens never match.
             */
            val header = if (tokens.size > 1 && tokens[0].matches(Regex("(?:[0-9A-F]{3}|[0-9A-F]{8})"))) tokens[0] else null
            val payload = tokens.drop(if (header == null) 0 else 1).joinToString("")
            /**
             * Text lines, odd digit counts and non-hex characters make the line yield no frame at
             * all.
             */
            if (payload.isEmpty() || payload.length % 2 != 0 || !payload.matches(Regex("[0-9A-F]+"))) return@mapNotNull null
            val bytes = payload.chunked(2).map { it.toInt(16) }.toMutableList()
            /**
             * On a headed line of nine bytes that starts with 08, the leading byte is treated as a
             * length byte and removed, so the PCI byte comes first.
             */
            if (header != null && bytes.size == 9 && bytes[0] == 8) bytes.removeAt(0)
            if (header != null && bytes.size > 1) {
                val pci = bytes[0]
                // For "7E8 06 41 00 BE 3F A8 13 00", the PCI byte is 6. It is removed, and the
                // trailing 00 is trimmed, leaving 41 00 BE 3F A8 13. First and consecutive frames
                // do not match this test and keep their PCI bytes.
                if (pci in 1..7 && bytes.size >= pci + 1 && bytes[1] in listOf(0x41, 0x43, 0x44, 0x47, 0x4A, 0x62)) {
                    // Recorta el relleno tras la longitud indicada por el byte PCI
                    val length = bytes.removeAt(0)
                    while (bytes.size > length) bytes.removeAt(bytes.lastIndex)
                }
            }
            if (bytes.isEmpty()) null else ObdFrame(header, bytes)
        }

    fun hasSupportedPidResponse(raw: String): Boolean =
        parseFrames(raw).any { it.bytes.size >= 2 && it.bytes[0] == 0x41 && it.bytes[1] == 0x00 }

    fun parseSupportedPids(raw: String, basePid: Int): Set<Int>? {
        // Each accepted base answers for the 32 PIDs that follow it, so other values return null.
        if (basePid !in setOf(0x00, 0x20, 0x40, 0x60)) return null
        val responses = parseFrames(raw)
            .filter { it.bytes.size >= 6 && it.bytes[0] == 0x41 && it.bytes[1] == basePid }
        if (responses.isEmpty()) return null
        val supported = mutableSetOf<Int>()
        responses.forEach { response ->
            val mask = response.bytes.subList(2, 6).fold(0L) { acc, value -> (acc shl 8) or value.toLong() }
            for (bit in 0 until 32) {
                // The most significant bit stands for basePid + 1. With 0xBE as the first byte and
                // base 0, PIDs 1, 3, 4, 5, 6 and 7 are added. Masks from several ECUs are merged
                // into one set.
                if ((mask and (1L shl (31 - bit))) != 0L) supported += basePid + bit + 1
            }
        }
        return supported
    }

    fun readMode01Data(raw: String, pid: Int, dataLength: Int): List<Int>? {
        if (dataLength !in 1..4) return null
        // Only the first matching frame is read, so answers from other ECUs are ignored and bytes
        // past dataLength are dropped.
        return parseFrames(raw)
            .firstOrNull { it.bytes.size >= dataLength + 2 && it.bytes[0] == 0x41 && it.bytes[1] == pid }
            ?.bytes
            ?.drop(2)
            ?.take(dataLength)
    }

    fun hasEraseAcknowledge(raw: String): Boolean {
        val clean = cleanResponse(raw).uppercase()
        if (isError(clean)) return false
        // A frame starting with 0x44 counts as the acknowledgement, but any error text in the
        // reply makes the result false even when such a frame is present.
        return parseFrames(raw).any { it.bytes.firstOrNull() == 0x44 }
    }

    fun decodeHexToDtc(hex4: String): String? {
        if (hex4.length != 4) return null
        return try {
            val aRaw = hex4.substring(0, 2).toInt(16)
            val b = hex4.substring(2, 4)
            
            // The top two bits pick the letter, the next two bits give the first digit (0 to 3),
            // and the low nibble gives the second digit. For 0xC1, the letter is U and the digits
            // are 0 and 1.
            val typeVal = (aRaw and 0xC0) shr 6
            val prefix = when (typeVal) {
                0 -> "P"
                1 -> "C"
                2 -> "B"
                3 -> "U"
                else -> return null
            }
            
            val firstDigit = (aRaw and 0x30) shr 4
            val secondDigit = (aRaw and 0x0F).toString(16).uppercase()
            
            prefix + firstDigit + secondDigit + b
        } catch (e: Exception) {
            null
        }
    }

    fun parseRpm(raw: String): Int? {
        // Respuesta Modo 01 PID 0C: 41 0C xx xx; R = (256A + B) / 4
        val data = readMode01Data(raw, 0x0C, 2) ?: return null
        // For 41 0C 1A F8, the value is 0x1AF8 = 6904, and 6904 / 4 = 1726 rpm. Integer division
        // drops any fraction.
        return (data[0] * 256 + data[1]) / 4
    }

    fun parseCoolantTempC(raw: String): Int? {
        // PID 05: T = A - 40
        val data = readMode01Data(raw, 0x05, 1) ?: return null
        // For 41 05 7B, the value is 0x7B = 123, and 123 - 40 = 83 °C.
        return data[0] - 40
    }

    fun enrichDtc(code: String, status: DtcStatus, ecuSource: String): DtcItem {
        // Five codes get specific text, and every other code gets generic text that embeds the
        // code. Status and ecuSource are copied unchanged into each item.
        return when (code) {
            "P0113" -> DtcItem(
                code = "P0113",
                status = status,
                ecuHeader = ecuSource,
                title = "Circuito del sensor de temperatura del aire de admisión (IAT) alto",
                definition = "La tensión medida en la línea de señal del sensor IAT ha superado los 4.6V (equivalente a circuito abierto o temperatura extremadamente baja).",
                source = "SAE J2012 / EOBD Genérico",
                causes = listOf(
                    "Conector del sensor IAT suelto o desconectado",
                    "Rotura o circuito abierto en cableado de señal",
                    "Sensor de temperatura de admisión dañado internamente"
                ),
                checks = listOf(
                    "Verificar el conector del sensor de masa/temperatura de aire",
                    "Medir resistencia del termistor IAT con multímetro a temperatura ambiente",
                    "Comprobar continuidad del cableado hasta el conector de la ECU"
                )
            )
            "P0171" -> DtcItem(
                code = "P0171",
                status = status,
                ecuHeader = ecuSource,
                title = "Mezcla de combustible demasiado pobre (Banco 1)",
                definition = "El sistema de inyección ha alcanzado el límite positivo de compensación de combustible (Short Term / Long Term Fuel Trim > +20%) al detectar un exceso de oxígeno no quemado.",
                source = "SAE J2012 / EOBD Genérico",
                causes = listOf(
                    "Toma de aire parásita en admisión tras el caudalímetro (manguitos agrietados, juntas)",
                    "Caudalímetro (MAF) sucio o midiendo por debajo del flujo real de aire",
                    "Presión insuficiente de combustible (filtro obturado, regulador o bomba defectuosa)",
                    "Inyector parcialmente bloqueado en banco 1"
                ),
                checks = listOf(
                    "Verificar manguitos de vacío y fuelle de admisión en busca de fisuras",
                    "Limpiar sensor MAF con limpiador de contactos residuo cero",
                    "Comprobar valores de Fuel Trim en ralentí vs 2500 RPM (si baja a 2500 RPM, suele ser toma de vacío)"
                )
            )
            "P0300" -> DtcItem(
                code = "P0300",
                status = status,
                ecuHeader = ecuSource,
                title = "Fallo de encendido detectado en múltiples cilindros",
                definition = "El sensor de posición del cigüeñal (CKP) ha registrado microaceleraciones irregulares que evidencian combustiones incompletas en varios cilindros de forma no localizada.",
                source = "SAE J2012 / EOBD Genérico",
                causes = listOf(
                    "Bujías desgastadas o bobinas de encendido con aislamiento debilitado",
                    "Baja presión de combustible o combustible de mala calidad",
                    "Pérdida de vacío en colector de admisión común",
                    "Sensor de cigüeñal (CKP) sucio o con holgura"
                ),
                checks = listOf(
                    "Comprobar estado de bujías y verificar separación de electrodos",
                    "Revisar cables y bobinas de encendido",
                    "Comprobar presión en rampa de inyección"
                )
            )
            "P0420" -> DtcItem(
                code = "P0420",
                status = status,
                ecuHeader = ecuSource,
                title = "Eficiencia del catalizador por debajo del umbral (Banco 1)",
                definition = "La centralita ha registrado oscilaciones de tensión en la sonda lambda secundaria (post-catalizador) excesivamente sincronizadas con la sonda primaria, indicando una capacidad reducida de almacenamiento de oxígeno en el monolito catalítico.",
                source = "SAE J2012 / EOBD Genérico",
                causes = listOf(
                    "Fuga de gases en junta de escape o tramo intermedio antes de la segunda sonda",
                    "Envejecimiento natural o degradación térmica del catalizador",
                    "Sonda lambda secundaria post-catalizador descalibrada o en cortocircuito leve",
                    "Contaminación por restos de aceite o refrigerante no quemado"
                ),
                checks = listOf(
                    "Inspeccionar visualmente posibles fugas y ennegrecimiento en el tramo de escape",
                    "Comparar la gráfica de tensión de la sonda 1 (oscilante 0.1-0.9V) con la sonda 2 (estable ~0.45-0.7V a régimen constante)",
                    "Comprobar estado del encendido y bujías para descartar fallos de combustión previos"
                )
            )
            "P0500" -> DtcItem(
                code = "P0500",
                status = status,
                ecuHeader = ecuSource,
                title = "Fallo en circuito del sensor de velocidad del vehículo (VSS)",
                definition = "La ECU no recibe señal de velocidad coherente mientras el motor gira con carga y transmisión engranada.",
                source = "SAE J2012 / EOBD Genérico",
                causes = listOf(
                    "Sensor de velocidad en caja de cambios o sensor ABS de rueda averiado",
                    "Cableado de señal interrumpido o rozado",
                    "Pérdida de comunicación CAN con el módulo de frenos ABS"
                ),
                checks = listOf(
                    "Comprobar si el velocímetro del cuadro de instrumentos marca velocidad",
                    "Verificar conector del sensor en transmisión o módulos ABS de rueda",
                    "Consultar posibles códigos asociados en módulo ABS"
                )
            )
            else -> DtcItem(
                code = code,
                status = status,
                ecuHeader = ecuSource,
                title = "Código de avería estándar ($code)",
                definition = "Código registrado en la memoria de averías del controlador del vehículo según el estándar SAE J2012.",
                source = "Estándar OBD-II / EOBD",
                causes = listOf(
                    "Condición fuera de rango registrada durante el ciclo de conducción",
                    "Fluctuación transitoria en circuito eléctrico o sensor asociado",
                    "Requiere contrastar con la tabla técnica específica del fabricante"
                ),
                checks = listOf(
                    "Comprobar si el aviso es confirmado o pendiente",
                    "Revisar parámetros de congelado de datos (Freeze Frame) si el vehículo los expone",
                    "Consultar el diagrama de cableado del modelo para la línea del sensor asociado"
                )
            )
        }
    }
}
