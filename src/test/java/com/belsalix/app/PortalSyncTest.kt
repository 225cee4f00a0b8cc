package com.belsalix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belsalix.app.stubs.PortalStandIn
import com.belsalix.app.sync.PortalApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PortalSyncTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val portal = PortalStandIn("ana@taller.example", "clave-buena", Duration.ofMinutes(10))

    @After
    fun stopPortal() {
        System.clearProperty(PortalApiClient.BASE_URL_PROPERTY)
        portal.close()
    }

    @Test
    fun syncAsksToLogInThenUploadsTheSavedReport() {
        System.setProperty(PortalApiClient.BASE_URL_PROPERTY, portal.baseUrl)
        rule.runDemo()
        rule.tap("Guardar informe")
        rule.tap("Sincronizar con el portal")

        // No session yet: the portal can't take it, so the login dialog opens.
        rule.waitForText("Iniciar sesión en el portal")
        rule.onNodeWithText("Iniciar sesión y sincronizar").performClick()
        rule.onNodeWithText("Introduce tu email y contraseña").assertExists()
        rule.onNodeWithText("Email").performTextInput("ana@taller.example")
        rule.onNodeWithText("Contraseña").performTextInput("clave-mala")
        rule.onNodeWithText("Iniciar sesión y sincronizar").performClick()
        // The refused login leaves the dialog open with the portal's reason, so the password can
        // be replaced.
        rule.waitForText("Email o contraseña incorrectos")

        rule.onNodeWithText("Contraseña").performTextReplacement("clave-buena")
        rule.onNodeWithText("Iniciar sesión y sincronizar").performClick()
        rule.waitForText("Sincronizado con el portal")
        // The portal keeps each upload by report id, and its body must equal the saved report's
        // JSON.
        val saved = rule.activity.loadReports().single()
        assertEquals(saved.toJsonString(), portal.reports[saved.id])
        assertEquals("✅ Sesión iniciada e informe sincronizado", ShadowToast.getTextOfLatestToast())
    }
}
