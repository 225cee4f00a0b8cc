/*
 * Checks the demo (replay) flow through the UI and checks Elm327Engine directly against
 * transports. DemoRunTest opens reports for two replay profiles one after the other and stops a
 * run midway. Elm327EngineTest calls runDiagnosis on a ReplayTransport and on ScriptedTransport, a
 * fake that answers from a map and records each command. From the results it checks how
 * supported-PID bitmasks become per-PID read status, how a MIL/count reply that contradicts the
 * mode 03/07 replies marks the read incomplete, and how provenance follows the kind of replies
 * received.
 */
package com.belsalix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belsalix.app.engine.Elm327Engine
import com.belsalix.app.model.DtcStatus
import com.belsalix.app.model.PropulsionType
import com.belsalix.app.model.ReportProvenance
import com.belsalix.app.transport.ObdTransport
import com.belsalix.app.transport.ReplayTransport
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * UI tests for demo runs driven from MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
class DemoRunTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun demoRunOpensTheReportOfEachProfile() {
        rule.runDemo("Kia Niro PHEV")
        rule.onNodeWithText("P0420 · CONFIRMED").assertExists()
        rule.onNodeWithText("SYNTHETIC_DEMO").assertExists()
        rule.onNodeWithText("Demostración Replay (Kia Niro PHEV)").assertExists()

        // Going back to Home before the second demo checks that a second run starts cleanly and
        // shows that profile's own codes.
        rule.onNodeWithContentDescription("Atrás").performClick()
        rule.runDemo("VW Golf TSI")
        rule.onNodeWithText("Sin códigos de avería.").assertExists()
        rule.onNodeWithText("Demostración Replay (VW Golf TSI)").assertExists()
    }

    @Test
    fun stoppingARunReturnsHomeAndOpensNoReport() {
        // With no adapter chosen, Iniciar diagnóstico runs on the Replay simulator; the test waits
        // for the first TX line so the stop button lands mid-run.
        rule.tap("Iniciar diagnóstico")
        rule.waitForText("TX: ATZ")
        rule.onNodeWithText("Simulador Replay").assertExists()
        rule.onNodeWithText("Detener proceso").performClick()
        // Advances the main looper by 30 seconds so cancellation and disconnection can finish
        // before anything is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        rule.waitForIdle()
        rule.onNodeWithText("Iniciar diagnóstico").assertExists()
        rule.onNodeWithText("Guardar informe").assertDoesNotExist()
        // Stopping must cancel the diagnosis job and disconnect the transport, not only leave the
        // screen.
        assertTrue(rule.activity.diagnosisJob!!.isCancelled)
        assertFalse(rule.activity.activeTransport!!.isConnected)
    }
}

/** Elm327Engine's rules over the replay simulator and a scripted adapter. */
@RunWith(RobolectricTestRunner::class)
class Elm327EngineTest {
    /** Answers each command from [replies]; anything else is NO DATA. */
    private class ScriptedTransport(private val replies: Map<String, String>) : ObdTransport {
        /**
         * Every command the engine sent, in order, including unscripted ones.
         */
        val sent = mutableListOf<String>()
        override suspend fun connect(target: String) = true
        override suspend fun disconnect() {}
        /**
         * The command is recorded before the lookup, so commands answered with NO DATA appear in
         * sent too.
         */
        override suspend fun sendCommand(cmd: String, timeoutMs: Long): String =
            replies[cmd.also { sent += it }] ?: "NO DATA"
        override val isConnected = true
        override val connectionName = "scripted"
    }

    @Test
    fun replayRunMapsSupportedRangesAndReadStatus() = runTest {
        // Replay transports take an empty connect target.
        val transport = ReplayTransport("kia_niro").apply { connect("") }
        val report = Elm327Engine(transport).runDiagnosis("Kia Niro PHEV", PropulsionType.PHEV, "demo", true, {}, { _, _ -> })
        val status = report.standardMetrics!!.pidReadStatus
        // 0100 lists 01, 04, 05, 0C, 0D, 0F and the next range; 0120 gets NO DATA, so 0142's range is unknown.
        assertEquals("READ", status["010C"])
        assertEquals("READ", status["0105"])
        // 0104 is listed as supported by 0100 but the replay gives no value for it, so it becomes
        // NO_RESPONSE rather than UNSUPPORTED.
        assertEquals("NO_RESPONSE", status["0104"])
        assertEquals("UNSUPPORTED", status["0110"])
        assertEquals("SUPPORT_UNKNOWN", status["0142"])
        assertEquals(750, report.engineRpm)
        assertEquals(50, report.coolantTempC)
        assertEquals(12.6, report.battery12V!!, 0.001)
        assertEquals(ReportProvenance.SYNTHETIC_DEMO, report.provenance)
        assertTrue(report.dtcReadsComplete)
        assertEquals(listOf("P0420" to DtcStatus.CONFIRMED), report.dtcList.map { it.code to it.status })
        assertEquals("OBD-GENERIC", report.scannedEcus.single().ecuId)
    }

    @Test
    fun contradictoryCountMarksTheReadIncompleteAndProvenanceFollowsTheReplies() = runTest {
        val real = ScriptedTransport(
            mapOf("ATRV" to "12.3V", "0100" to "41 00 80 00 00 00", "ATDPN" to "A6", "0101" to "41 01 83 00 00 00",
                "03" to "43 00", "07" to "47 00")
        )
        val report = Elm327Engine(real).runDiagnosis("Coche", PropulsionType.ICE_GASOLINE, "OBDII", false, {}, { _, _ -> })
        assertEquals(ReportProvenance.VEHICLE_REAL, report.provenance)
        assertEquals("ISO 15765-4 CAN (11 bits, 500 kbps) (ATDPN A6)", report.protocolName)
        // 0x83 & 0x7F = 3 is the count the ECU reported, which contradicts the empty 03/07 lists.
        assertEquals(3, report.standardMetrics!!.ecuReportedDtcCount)
        assertEquals(true, report.standardMetrics!!.milOn)
        assertFalse(report.dtcReadsComplete)
        assertTrue(report.rawLogExcerpt.any { it.contains("resultado contradictorio") })
        // The clear range bit in 0100 means 0120 is never requested.
        assertFalse("0120" in real.sent)

        // Only ATRV gets an answer, so nothing came from the vehicle and the report is
        // ADAPTER_ONLY, with the adapter's voltage kept.
        val silent = Elm327Engine(ScriptedTransport(mapOf("ATRV" to "12.1V")))
            .runDiagnosis("Coche", PropulsionType.ICE_GASOLINE, "OBDII", false, {}, { _, _ -> })
        assertEquals(ReportProvenance.ADAPTER_ONLY, silent.provenance)
        assertEquals(12.1, silent.battery12V!!, 0.001)
        assertFalse(silent.dtcReadsComplete)
    }
}
