package com.belsalix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.belsalix.app.stubs.Elm327Stand
import com.belsalix.app.stubs.PortalStandIn
import com.belsalix.app.sync.PortalApiClient
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/** Starts MainActivity in a Robolectric sandbox, prints what Home shows and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    /**
     * Not a rule on its own: it only runs inside the chain, after pairing.
     */
    val rule = createAndroidComposeRule<MainActivity>()

    // The ELM327 stand-in is paired before MainActivity starts, so Home lists it
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                Elm327Stand.pair()
                base.evaluate()
            }
        }
    }.around(rule)

    @Test
    fun run() {
        // Lets the composition settle before the semantics tree is read.
        rule.waitForIdle()
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes()
            .forEach { node -> println("HOME: " + node.config[SemanticsProperties.Text].joinToString(" ")) }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription))
            .fetchSemanticsNodes()
            .forEach { node -> println("HOME (icon): " + node.config[SemanticsProperties.ContentDescription].joinToString(" ")) }
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread, and the native graphics mode makes the canvas produce
        // real pixels.
        rule.runOnUiThread { root.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, and missing parent folders are created.
        val out = File("target/screenshots/home.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("APP STARTED: ${rule.activity.getString(R.string.app_name)}; screenshot ${out.path}")
    }
}

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // The portal stand-in on this machine, with a demo account, takes the place of the portal.
        val portal = PortalStandIn("demo@taller.example", "demo1234", Duration.ofHours(8))
        // Set before the session starts, so any portal client the app creates reads this address.
        System.setProperty(PortalApiClient.BASE_URL_PROPERTY, portal.baseUrl)
        println("PORTAL (stand-in): ${portal.baseUrl}; sign in as demo@taller.example / demo1234")
        // Failures print their traces, and an unsuccessful run exits with code 1.
        val result = JUnitCore.runClasses(AppSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
