/*
 * Launches MainActivity under Robolectric and checks Home's first state: its title, the Kia Niro
 * PHEV car choice, the demo simulator option, the start button and the history icon.
 */
package com.belsalix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHome() {
        rule.onNodeWithText("Diagnóstico OBD").assertIsDisplayed()
        // assertExists only needs the node in the semantics tree, so these three may lie outside
        // the visible area, unlike the title and icon.
        rule.onNodeWithText("Kia Niro PHEV").assertExists()
        rule.onNodeWithText("Simulador de demostración").assertExists()
        rule.onNodeWithText("Iniciar diagnóstico").assertExists()
        rule.onNodeWithContentDescription("Historial").assertIsDisplayed()
    }
}
