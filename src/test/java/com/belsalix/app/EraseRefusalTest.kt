package com.belsalix.app

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.belsalix.app.engine.Elm327Engine
import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.model.PropulsionType
import com.belsalix.app.stubs.CarState
import com.belsalix.app.stubs.Elm327Stand
import com.belsalix.app.transport.BluetoothClassicTransport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** EraseRequestHandler sends no mode 04, or reports an unknown result, when the car or adapter changed. */
@RunWith(RobolectricTestRunner::class)
class EraseRefusalTest {
    private val car: CarState = Elm327Stand.pair()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // A report read from the stand-in, then the erase after the car or adapter was changed
    private fun eraseAfter(change: CarState.() -> Unit): String {
        val report = runBlocking {
            val transport = BluetoothClassicTransport()
            assertTrue(transport.connect("OBDII"))
            // The connection is closed after reading, so the handler has to reconnect on its own.
            Elm327Engine(transport).runDiagnosis("VW Golf TSI", PropulsionType.ICE_GASOLINE, "OBDII", false, {}, { _, _ -> })
                .also { transport.disconnect() }
        }
        car.change()
        val shown = mutableStateOf<DiagnosticReport?>(report)
        // Handler constructed with the activity and three states and called with the report; the
        // middle state holds the report being shown.
        EraseRequestHandler(activity, mutableStateOf(true), shown, mutableStateOf(false))(report)
        val deadline = System.currentTimeMillis() + 20_000
        // Polls until eraseInProgress clears, idling the main looper so its work and toasts are
        // posted; the 20-second deadline stops a stuck erase from hanging the test.
        while (activity.eraseInProgress && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertSame(report, shown.value)
        // The snapshot id is "SNAP-PRE-" plus the report id, saved before any erase attempt.
        assertTrue(activity.reportRepository.getAllReports().any { it.id == "SNAP-PRE-${report.id}" && it.preEraseSnapshot })
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun refusesWhenTheRecheckDiffersFromTheReport() {
        val toast = eraseAfter { stored += "P0301" to "7E8" }
        assertEquals(
            "La lectura actual no coincide con el informe previo. Revisa el vehículo y crea un informe nuevo antes de borrar.",
            toast
        )
        // 5 = the 4 stored codes plus the added P0301; nothing was erased because the recheck did
        // not match.
        assertEquals(5, car.stored.size)
    }

    @Test
    fun reportsUnknownResultWithoutAcknowledge() {
        val toast = eraseAfter { acceptsErase = false }
        assertEquals(
            "No se recibió confirmación del vehículo. El resultado del borrado es desconocido; informe previo conservado.",
            toast
        )
        // The car ignored mode 04, so its 4 stored codes remain, and the handler cannot confirm
        // the erase.
        assertEquals(4, car.stored.size)
    }

    @Test
    fun refusesWhenTheAdapterIsGone() {
        assertEquals("No se pudo reconectar al adaptador. No se envió el borrado.", eraseAfter { pluggedIn = false })
    }
}
