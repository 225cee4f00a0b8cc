/*
 * Covers the history screen of MainActivity: saving a demo report, listing, opening, copying its
 * JSON, searching and deleting. The second test writes two report files directly into
 * diagnostic_reports. One is an old-style file with text values and no provenance, labelled
 * HISTÓRICO; the other carries only an id, car name and provenance, labelled REAL. The tests show
 * both are listed, filtered, opened and deleted just like saved reports.
 */
package com.belsalix.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Same directory the app saves reports to; getter so it uses the activity current to each
     * call.
     */
    private val reportsDir get() = File(rule.activity.filesDir, "diagnostic_reports")

    private fun openHistory() {
        rule.onNodeWithContentDescription("Historial").performClick()
        // Waits for the screen's title, so later lookups do not run against Home.
        rule.waitForText("Historial")
    }

    @Test
    fun savedDemoReportIsListedOpensAndItsJsonIsCopied() {
        rule.runDemo()
        rule.tap("Guardar informe")
        rule.waitForText("Guardado en el móvil")
        assertEquals("Informe guardado en el móvil.", ShadowToast.getTextOfLatestToast())
        // Exactly one report is saved after this single save.
        val report = rule.activity.loadReports().single()

        // The back button may be off-screen on the long report, so it is scrolled into view before
        // clicking.
        rule.onNodeWithContentDescription("Atrás").performScrollTo().performClick()
        openHistory()
        rule.onNodeWithText("DEMO").assertExists()
        rule.onNodeWithText("1 DTC").assertExists()
        rule.onNodeWithText("12 V = 12.6 V").assertExists()
        rule.onNodeWithText("Motor 750 RPM  <= :>  0/0 km/h").assertExists()
        rule.onNodeWithText("P0420 (", substring = true).performClick()
        rule.waitForText("Abierto desde el historial")
        // Reports opened from history offer no erase action.
        rule.onNodeWithText("Borrar códigos de avería").assertDoesNotExist()

        rule.tap("Ver JSON")
        rule.onNodeWithText("JSON del informe").assertExists()
        rule.onNodeWithText("Copiar").performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds exactly the saved report's toJsonString output.
        assertEquals(report.toJsonString(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("JSON copiado al portapapeles", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Cerrar").performClick()
        rule.onNodeWithText("JSON del informe").assertDoesNotExist()
    }

    @Test
    fun searchFindsByCarIdOrCodeAndDeleteRemovesTheFile() {
        // The directory may not exist before the first save, so it is created before writing
        // files.
        reportsDir.mkdirs()
        // Old-format report: values are text such as "12.6V" and "80%", and there is no provenance
        // field.
        File(reportsDir, "RPT-OLD-1.json").writeText(
            """{"id":"RPT-OLD-1","timestamp":"2024-03-01T10:00:00Z","carName":"Seat Ibiza","dongleName":"OBDII",
              "protocol":"ISO 9141-2","isSimulated":false,"battery12V":"12.6V",
              "evMetrics":{"soc":"80%","soh":"95%","deltaCellMv":"12mV"},
              "dtcList":[{"code":"P0171","status":"PENDING","ecuName":"ECU motor","title":"Mezcla pobre"}]}"""
        )
        // Minimal report: with only id, car name and provenance, the other fields must still
        // display.
        File(reportsDir, "RPT-NEW-2.json").writeText("""{"id":"RPT-NEW-2","carName":"VW Golf TSI","provenance":"VEHICLE_REAL"}""")
        openHistory()
        rule.onNodeWithText("HISTÓRICO").assertExists()
        rule.onNodeWithText("REAL").assertExists()
        // Neither file has RPM or speed, so both rows show dash placeholders.
        rule.onAllNodesWithText("Motor — RPM  <= :>  —/— km/h").assertCountEquals(2)

        val search = rule.onNodeWithText("Buscar por coche, informe o código")
        // Lowercase "p0171" still matches code P0171, so search ignores case and also looks inside
        // DTC codes.
        search.performTextInput("p0171")
        rule.waitForIdle()
        rule.onNodeWithText("HISTÓRICO").assertExists()
        rule.onNodeWithText("REAL").assertDoesNotExist()
        search.performTextClearance()
        search.performTextInput("zzz")
        rule.onNodeWithText("Ningún informe coincide con la búsqueda.").assertExists()
        search.performTextClearance()
        rule.onNodeWithText("REAL").assertExists()
        rule.onNodeWithText("HISTÓRICO").assertExists()
        // searchReports matches report ids and car names, also ignoring case.
        assertEquals(listOf("RPT-NEW-2"), rule.activity.searchReports("rpt-new").map { it.id })
        assertEquals(listOf("RPT-OLD-1"), rule.activity.searchReports("ibiza").map { it.id })

        rule.onNodeWithText("HISTÓRICO").performClick()
        rule.waitForText("Seat Ibiza")
        rule.onNodeWithText("P0171 · PENDING").assertExists()
        // The text "80%" from the old file is shown as 80.0 %.
        rule.onNodeWithText("80.0 %").assertExists()
        rule.onNodeWithContentDescription("Atrás").performClick()

        openHistory()
        // Deletes the first row; one file and one delete button remain afterwards.
        rule.onAllNodesWithContentDescription("Borrar lectura")[0].performClick()
        rule.waitForIdle()
        assertEquals("Informe eliminado", ShadowToast.getTextOfLatestToast())
        assertEquals(1, reportsDir.listFiles()!!.size)
        rule.onAllNodesWithContentDescription("Borrar lectura").assertCountEquals(1)
    }
}
