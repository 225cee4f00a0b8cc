package com.belsalix.app

import com.belsalix.app.model.DiagnosticReport
import com.belsalix.app.stubs.PortalStandIn
import com.belsalix.app.sync.PortalApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PortalApiClientTest {
    private val report = DiagnosticReport.fromJson("""{"id": "RPT-1", "carName": "Seat Ibiza"}""")

    @After
    fun clearBaseUrl() {
        System.clearProperty(PortalApiClient.BASE_URL_PROPERTY)
    }

    // The client reads the base address when it is made, so each address gets its own client.
    private fun clientAt(baseUrl: String): PortalApiClient {
        System.setProperty(PortalApiClient.BASE_URL_PROPERTY, baseUrl)
        return PortalApiClient(RuntimeEnvironment.getApplication())
    }

    @Test
    fun failsWhenPortalUnreachableLoginRefusedOrSessionExpired() = runBlocking {
        PortalStandIn("ana@taller.example", "clave-buena", Duration.ofMillis(300)).use { portal ->
            val client = clientAt(portal.baseUrl)
            // Refused login: the portal's reason, and no session to upload with.
            assertEquals("Email o contraseña incorrectos", client.login("ana@taller.example", "otra").exceptionOrNull()?.message)
            assertTrue(client.uploadReport(report).exceptionOrNull()?.message!!.startsWith("Sesión caducada"))

            assertTrue(client.login("ana@taller.example", "clave-buena").isSuccess)
            // Unreachable: the upload fails without dropping the session, as no login is needed.
            val closed = PortalStandIn("ana@taller.example", "clave-buena", Duration.ofMinutes(1)).apply { close() }
            val offline = clientAt(closed.baseUrl)
            val unreachable = offline.uploadReport(report).exceptionOrNull()
            assertTrue(unreachable != null && !unreachable.message.orEmpty().startsWith("Sesión caducada"))
            assertTrue(offline.login("ana@taller.example", "clave-buena").isFailure)

            // Expired: once the session's time has passed the portal refuses it and nothing is kept.
            Thread.sleep(400)
            assertTrue(clientAt(portal.baseUrl).uploadReport(report).exceptionOrNull()?.message!!.startsWith("Sesión caducada"))
            assertTrue(portal.reports.isEmpty())
        }
    }
}
