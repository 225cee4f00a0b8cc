package com.belsalix.app

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Waits for [text], running the main looper and advancing the clock that the simulator's delays use. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) {
    waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Scrolls to the node with [text] and taps it. */
fun AndroidComposeTestRule<*, *>.tap(text: String) {
    onNodeWithText(text).performScrollTo().performClick()
}

/** Home → demo simulator with [car] → the report of the run. */
fun AndroidComposeTestRule<*, *>.runDemo(car: String = "Kia Niro PHEV") {
    tap(car)
    tap("Iniciar diagnóstico")
    waitForText("Guardar informe")
}
