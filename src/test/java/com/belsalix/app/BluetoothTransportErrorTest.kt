package com.belsalix.app

import com.belsalix.app.stubs.Elm327Stand
import com.belsalix.app.transport.BluetoothClassicTransport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BluetoothClassicTransport answers failures with "ERROR:" strings instead of throwing. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTransportErrorTest {
    @Test
    fun notConnectedAndSilentAdapterGiveErrorStrings() = runBlocking {
        val car = Elm327Stand.pair()
        val transport = BluetoothClassicTransport()
        // A command sent before connect gets NO_CONECTADO.
        assertEquals("ERROR: NO_CONECTADO", transport.sendCommand("ATRV"))
        assertTrue(transport.connect("00:1D:A5:68:98:8B"))
        assertEquals("14.2V", transport.sendCommand("ATRV"))
        // A silent car makes the read time out; the 300 ms limit keeps the test short.
        car.silent = true
        assertEquals("ERROR: TIMEOUT", transport.sendCommand("ATRV", timeoutMs = 300))
        // After disconnect the transport reports not connected again.
        transport.disconnect()
        assertEquals("ERROR: NO_CONECTADO", transport.sendCommand("ATRV"))
    }
}
