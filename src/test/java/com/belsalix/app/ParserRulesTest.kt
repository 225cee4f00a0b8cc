/*
 * Feeds ELM327-style replies, with and without CAN headers, to ObdFrameParser, IsoTpUdsParser and
 * Ioniq5BmsParser and compares what they return. Each test sets valid replies beside small changes
 * that make them malformed, empty or out of range. The helpers reduce a code read to a comparable
 * triple, frame a payload as ISO-TP from 7EC, or build a UDS DID answer with chosen bytes.
 */
package com.belsalix.app

import com.belsalix.app.engine.Ioniq5BmsParser
import com.belsalix.app.engine.IsoTpUdsParser
import com.belsalix.app.engine.ObdFrameParser
import com.belsalix.app.engine.ObdFrameParser.ReplyState
import com.belsalix.app.model.DtcStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsing rules of ObdFrameParser, IsoTpUdsParser and Ioniq5BmsParser, grouped by rule. */
class ParserRulesTest {
    /**
     * Reads codes with the given bus kind (true CAN, false legacy, null unknown) and keeps only
     * the state, each code tagged with its ECU label, and the set of CAN headers that answered.
     */
    private fun dtcs(raw: String, can: Boolean? = true, status: DtcStatus = DtcStatus.CONFIRMED) =
        ObdFrameParser.readDtcs(raw, status, can).let { r -> Triple(r.state, r.codes.map { "${it.code}@${it.ecuHeader}" }, r.responseHeaders) }

    // ISO-TP frames from 7EC with headers on, as an ELM327 prints them
    private fun isoTp(payload: List<Int>): String =
        (listOf(listOf(0x10 or (payload.size shr 8), payload.size and 0xFF) + payload.take(6)) +
            payload.drop(6).chunked(7).mapIndexed { i, part -> listOf(0x21 + i) + part + List(7 - part.size) { 0 } })
            .joinToString("\r") { f -> "7EC " + f.joinToString(" ") { "%02X".format(it) } }

    /**
     * Builds a size-byte answer 62, DID high, DID low, then zeros, with each at pair overriding
     * one index; for example did(0x0105, 5, 4 to 9) gives 62 01 05 00 09.
     */
    private fun did(did: Int, size: Int, vararg at: Pair<Int, Int>) =
        List(size) { i -> at.toMap()[i] ?: listOf(0x62, did shr 8, did and 0xFF).getOrElse(i) { 0 } }

    @Test
    fun dtcCodesOnCanAndLegacyBuses() {
        val unknown = "Origen OBD no identificado"
        // Length 06, mode 43, count 02, then 01 13 gives P0113 and 03 00 gives P0300; the trailing
        // zeros are padding.
        assertEquals(Triple(ReplyState.VALID, listOf("P0113@ECU OBD 7E8", "P0300@ECU OBD 7E8"), setOf("7E8")),
            dtcs("7E8 06 43 02 01 13 03 00 00"))
        assertEquals(listOf("P0171@$unknown"), dtcs("43 01 01 71").second)
        // The top two bits pick P, C, B or U and the rest give the digits, so 0x41 00 reads as
        // C0100 and 0xC1 00 as U0100.
        assertEquals(listOf("C0100@ECU OBD 7E9", "U0100@ECU OBD 7E9"), dtcs("7E9 06 47 02 41 00 C1 00 00", status = DtcStatus.PENDING).second)
        // Legacy buses: no count byte, 00 00 pairs are padding
        assertEquals(Triple(ReplyState.VALID, listOf("B0123@$unknown", "P0300@$unknown"), emptySet<String>()),
            dtcs("43 81 23 03 00 00 00", can = false))
        // An odd byte left after the pairs makes a legacy reply malformed; in the valid case above
        // 81 23 reads as B0123 because 0x81's top bits are 10.
        assertEquals(ReplyState.MALFORMED, dtcs("43 01 13 03", can = false).first)
        // On CAN, a count of one whose only code is 00 00, or a count larger than the pairs
        // present, is refused.
        assertEquals(ReplyState.MALFORMED, dtcs("43 01 00 00").first)
        assertEquals(ReplyState.MALFORMED, dtcs("43 02 01 13").first)
        // With the bus kind unknown, the headerless shape accepted above with CAN is refused.
        assertEquals(ReplyState.MALFORMED, dtcs("43 01 01 13", can = null).first)
        // The SEARCHING... line is skipped, and two ECUs each reporting zero codes give a valid
        // empty result listing both headers.
        assertEquals(Triple(ReplyState.VALID, emptyList<String>(), setOf("7E8", "7E9")),
            dtcs("SEARCHING...\r7E8 02 43 00 00 00 00 00 00\r7E9 02 43 00 00 00 00 00 00"))
    }

    @Test
    fun isoTpAssemblyInDtcReplies() {
        // First frame 10 0A announces 10 payload bytes: six here (43 04 01 13 03 00) and four in
        // consecutive frame 21 (01 71 04 20).
        val first = "7E8 10 0A 43 04 01 13 03 00"
        assertEquals(Triple(ReplyState.VALID, listOf("P0113", "P0300", "P0171", "P0420").map { "$it@ECU OBD 7E8" }, setOf("7E8")),
            dtcs("$first\r7E8 21 01 71 04 20 00 00 00"))
        // A wrong sequence number, a consecutive frame from another header, or no consecutive
        // frame at all leaves the message incomplete.
        assertEquals(ReplyState.MALFORMED, dtcs("$first\r7E8 22 01 71 04 20 00 00 00").first)
        assertEquals(ReplyState.MALFORMED, dtcs("$first\r7E9 21 01 71 04 20 00 00 00").first)
        assertEquals(ReplyState.MALFORMED, dtcs(first).first)
        // Two ECUs whose first and consecutive frames arrive interleaved
        assertEquals(Triple(ReplyState.VALID, listOf("P0113", "P0300", "P0171", "P0420").map { "$it@ECU OBD 7E8" } +
            listOf("P0171", "P0420", "P0101").map { "$it@ECU OBD 7E9" }, setOf("7E8", "7E9")),
            dtcs("$first\r7E9 10 08 43 03 01 71 04 20\r7E8 21 01 71 04 20 00 00 00\r7E9 21 01 01 00 00 00 00 00"))
    }

    @Test
    fun replyStates() {
        assertEquals(ReplyState.NO_RESPONSE, dtcs("NO DATA").first)
        assertEquals(ReplyState.NO_RESPONSE, dtcs(" \r>").first)
        assertEquals(ReplyState.ERROR, dtcs("CAN ERROR").first)
        assertEquals(ReplyState.ERROR, dtcs("UNABLE TO CONNECT").first)
        assertEquals(ReplyState.ERROR, dtcs("?").first)
        // When reading with the confirmed status, a 47 reply and a bare OK both come back
        // MALFORMED.
        assertEquals(ReplyState.MALFORMED, dtcs("47 00").first)
        assertEquals(ReplyState.MALFORMED, dtcs("OK").first)
    }

    @Test
    fun supportedPidsModeOneDataEraseAndVoltage() {
        // In 41 00 BE 3F A8 13, BE = 1011 1110 sets 01 and 03 to 07, 3F sets 0B to 10, A8 sets 11,
        // 13 and 15, and 13 sets 1C, 1F and 20.
        val bitmap = setOf(0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x13, 0x15, 0x1C, 0x1F, 0x20)
        assertEquals(bitmap, ObdFrameParser.parseSupportedPids("41 00 BE 3F A8 13", basePid = 0))
        assertEquals(bitmap, ObdFrameParser.parseSupportedPids("7E8 06 41 00 BE 3F A8 13 00", basePid = 0))
        // The reply may run 41 and the base together; 40 = 0100 0000 sets 0x42, and the last bit
        // sets 0x60.
        assertEquals(setOf(0x42, 0x60), ObdFrameParser.parseSupportedPids("4140 40 00 00 01", basePid = 0x40))
        assertNull(ObdFrameParser.parseSupportedPids("41 20 80 00 00 01", basePid = 0))
        assertNull(ObdFrameParser.parseSupportedPids("41 10 80 00 00 01", basePid = 0x10))
        assertNull(ObdFrameParser.parseSupportedPids("NO DATA", basePid = 0))

        // Returns exactly the requested number of bytes after 41 and the PID, and null when the
        // PID differs or too few bytes follow.
        assertEquals(listOf(0x0C, 0x30), ObdFrameParser.readMode01Data("7E8 04 41 0C 0C 30 00 00 00", 0x0C, 2))
        assertNull(ObdFrameParser.readMode01Data("41 0C 0C", 0x0C, 2))
        assertNull(ObdFrameParser.readMode01Data("41 0D 00", 0x0C, 1))
        assertNull(ObdFrameParser.readMode01Data("41 0C 0C 30", 0x0C, 5))
        // 0x1AF8 = 6904, divided by 4 gives 1726 rpm; 0x7B = 123, minus 40 gives 83 °C.
        assertEquals(1726, ObdFrameParser.parseRpm("41 0C 1A F8"))
        assertEquals(83, ObdFrameParser.parseCoolantTempC("41 05 7B"))

        assertTrue(ObdFrameParser.hasEraseAcknowledge("44"))
        assertTrue(ObdFrameParser.hasEraseAcknowledge("7E8 01 44 00 00 00 00 00 00"))
        assertFalse(ObdFrameParser.hasEraseAcknowledge("7E8 03 7F 04 22 00 00 00 00"))
        assertFalse(ObdFrameParser.hasEraseAcknowledge("CAN ERROR\r44"))
        assertFalse(ObdFrameParser.hasEraseAcknowledge("NO DATA"))

        assertEquals(12.6, ObdFrameParser.parseBatteryVoltage("12.6V")!!, 0.0)
        assertEquals(14.25, ObdFrameParser.parseBatteryVoltage("14.25 V\r\r>")!!, 0.0)
        assertNull(ObdFrameParser.parseBatteryVoltage("12V"))
        assertNull(ObdFrameParser.parseBatteryVoltage("?"))
        assertNull(ObdFrameParser.parseBatteryVoltage("NO DATA"))
    }

    @Test
    fun isoTpUdsPositiveResponse() {
        // A 10-byte answer for 0101 needs a first frame plus one consecutive frame; its last byte
        // is 0x11 so it differs from the padding zeros.
        val payload = did(0x0101, 10, 9 to 0x11)
        assertEquals(payload, IsoTpUdsParser.positiveResponse(isoTp(payload), "7EC", 0x0101))
        assertEquals(payload, IsoTpUdsParser.positiveResponse(isoTp(payload).replace("7EC ", "7EC 8 "), "7EC", 0x0101))
        assertEquals(listOf(0x62, 0x01, 0x05, 0xAA), IsoTpUdsParser.positiveResponse("7EC 04 62 01 05 AA 00 00 00", "7EC", 0x0105))
        // Null for another DID, another header, a wrong sequence number, a first frame alone, or a
        // 7F negative response.
        assertNull(IsoTpUdsParser.positiveResponse(isoTp(payload), "7EC", 0x0105))
        assertNull(IsoTpUdsParser.positiveResponse(isoTp(payload), "7EA", 0x0101))
        assertNull(IsoTpUdsParser.positiveResponse(isoTp(payload).replace("7EC 21", "7EC 22"), "7EC", 0x0101))
        assertNull(IsoTpUdsParser.positiveResponse(isoTp(payload).lines().first(), "7EC", 0x0101))
        assertNull(IsoTpUdsParser.positiveResponse("7EC 03 7F 22 31 00 00 00 00", "7EC", 0x0101))
    }

    @Test
    fun ioniq5BmsRanges() {
        // 0x1B3E = 6974 -> 697.4 V; 161 -> 80.5 %; 190/188 x 20 mV -> 40 mV; 0x03D9 = 985 -> 98.5 %; 150 -> 75 %
        val b0101 = isoTp(did(0x0101, 62, 5 to 150, 13 to 0x1B, 14 to 0x3E, 25 to 190, 26 to 188))
        val b0105 = isoTp(did(0x0105, 45, 26 to 0x03, 27 to 0xD9, 32 to 161))
        val ev = Ioniq5BmsParser.parse(b0101, b0105)!!
        assertEquals(listOf(697.4, 80.5, 98.5, 40.0), listOf(ev.packVoltage, ev.stateOfChargePct, ev.stateOfHealthPct, ev.cellDeltaMv!!.let { Math.round(it).toDouble() }))
        // Out of range values drop out one by one: 370 V pack, SOC > 100 % (falls back to 220101), SOH > 100 %, cells above 4.2 V
        val low = Ioniq5BmsParser.parse(isoTp(did(0x0101, 62, 5 to 150, 13 to 0x0E, 14 to 0x74, 25 to 215, 26 to 188)),
            isoTp(did(0x0105, 45, 26 to 0x03, 27 to 0xF0, 32 to 202)))!!
        // 0x0E74 = 3700 gives 370.0 V, 215 × 20 = 4300 mV, 0x03F0 = 1008 gives 100.8 %, and 202 /
        // 2 = 101 %, so SOC falls back to 150 / 2 = 75 %.
        assertEquals(listOf(null, 75.0, null, null), listOf(low.packVoltage, low.stateOfChargePct, low.stateOfHealthPct, low.cellDeltaMv))
        // A minimum above the maximum gives no delta; only 220101 answering still gives metrics
        val partial = Ioniq5BmsParser.parse(isoTp(did(0x0101, 62, 13 to 0x1B, 14 to 0x3E, 25 to 188, 26 to 190)), "NO DATA")!!
        // Byte 5 is left at zero, so SOC reads 0.0; a minimum of 190 above a maximum of 188 gives
        // no delta, and SOH needs 220105.
        assertEquals(listOf(697.4, 0.0, null, null), listOf(partial.packVoltage, partial.stateOfChargePct, partial.stateOfHealthPct, partial.cellDeltaMv))
        assertNull(Ioniq5BmsParser.parse("NO DATA", "NO DATA"))
        // With every value out of range (202 / 2 = 101 %, 370.0 V, 0x0400 = 1024 giving 102.4 %,
        // 250 / 2 = 125 %) and zero cell bytes, parse returns no metrics at all.
        assertNull(Ioniq5BmsParser.parse(isoTp(did(0x0101, 62, 5 to 202, 13 to 0x0E, 14 to 0x74)), isoTp(did(0x0105, 45, 26 to 0x04, 32 to 250))))
    }
}
