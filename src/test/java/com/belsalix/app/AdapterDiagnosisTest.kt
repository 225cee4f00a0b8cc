package com.belsalix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belsalix.app.stubs.CarState
import com.belsalix.app.stubs.Elm327Stand
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Reads through the paired ELM327 stand-in as a user would drive it from Home. */
@RunWith(RobolectricTestRunner::class)
class AdapterDiagnosisTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Idles the Robolectric main looper on every poll so posted UI work can run before the
     * condition is checked again; gives up after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Substring match, so a partial label such as a URL prefix counts as shown; returns false
     * instead of throwing when nothing matches.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Exact-text match; onFirst tolerates the same text appearing on several nodes.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }

    // The stand-in is paired after Home read the devices, so "Actualizar" re-reads them
    private fun startRead(car: String = "VW Golf TSI") {
        rule.tap(car)
        rule.tap("Adaptador ELM327 emparejado")
        rule.tap("Actualizar")
        rule.tap("Elegir")
        rule.tap("Iniciar diagnóstico")
    }

    @Test
    fun realReadEndsOnReportWithTheCarsCodes() {
        // Default CarState: the assertions below expect four confirmed codes from ECU 7E8 and one
        // pending code from 7E9.
        Elm327Stand.pair()
        startRead()
        rule.waitForText("Procedencia", substring = true)
        assertShown(
            "VEHICLE_REAL", "OBDII", "ISO 15765-4 CAN (11 bits, 500 kbps) (ATDPN A6)", "14.2 V", "780 RPM", "83 °C",
            "P0300 · CONFIRMED", "P0420 · CONFIRMED", "P0171 · CONFIRMED", "P0700 · CONFIRMED", "P0113 · PENDING",
            "ECU OBD 7E8", "ECU OBD 7E9", "respondió · 4 DTC", "respondió · 1 DTC"
        )
        // A complete read must not show the incomplete-read notice anywhere.
        assertEquals(0, rule.onAllNodesWithText("Lectura de códigos incompleta.").fetchSemanticsNodes().size)
    }

    @Test
    fun ioniq5ReadShowsTractionBattery() {
        // The Ioniq 5 profile has no DTCs, but its traction-battery values and lab-only validation
        // tag must still reach the report.
        Elm327Stand.pair(car = CarState.ioniq5())
        startRead("Hyundai Ioniq 5")
        rule.waitForText("Procedencia", substring = true)
        assertShown(
            "VEHICLE_REAL", "Sin códigos de avería.", "697.4 V", "80.5 %", "98.5 %", "40 mV", "ioniq5-lab",
            "LAB_ONLY_NOT_PHYSICALLY_VALIDATED"
        )
        assertTrue(shown("Fuente: https://"))
    }

    @Test
    fun failedConnectionTellsTheUserAndStaysUsableOnHome() {
        val car = Elm327Stand.pair()
        // With the car unplugged, connecting to the adapter fails, so the run ends in a toast
        // naming the adapter address instead of opening a report.
        car.pluggedIn = false
        startRead()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No se pudo conectar con el adaptador 00:1D:A5:68:98:8B", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Iniciar diagnóstico").assertExists()
        // Home stays on screen and no report was opened.
        assertTrue(!shown("Procedencia"))
        // Plugging back in and repeating the same taps must succeed, so the failed attempt left no
        // state that blocks a second run.
        car.pluggedIn = true
        startRead()
        rule.waitForText("VEHICLE_REAL", substring = true)
    }

    @Test
    fun eraseClearsCodesAndKeepsSnapshot() {
        val car = Elm327Stand.pair()
        startRead()
        rule.waitForText("Procedencia", substring = true)
        rule.tap("Borrar códigos de avería")
        // Erasing needs two confirmations, Continuar and then Borrar; skipping either leaves the
        // codes in place.
        rule.onNodeWithText("Continuar").performClick()
        rule.onNodeWithText("Borrar").performClick()
        rule.waitForText("Sin códigos de avería.", substring = true)
        assertShown("VEHICLE_REAL", "Guardado en el móvil")
        assertEquals(
            "El vehículo confirmó el comando. Los códigos anteriores no aparecen en esta relectura.",
            ShadowToast.getTextOfLatestToast()
        )
        assertTrue(car.stored.isEmpty() && car.pending.isEmpty())
        val saved = File(rule.activity.filesDir, "diagnostic_reports").list().orEmpty()
        // A pre-erase snapshot file prefixed SNAP-PRE-RPT- must exist in diagnostic_reports; the
        // message lists the saved names if it does not.
        assertTrue(saved.joinToString(), saved.any { it.startsWith("SNAP-PRE-RPT-") })
    }
}
