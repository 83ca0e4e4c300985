package com.privinor.app

import android.app.Activity
import com.privinor.app.ui.UiPreferences
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import kotlin.system.exitProcess

/**
 * Not a test (surefire's default includes skip the name): starts the app's launcher activity under
 * Robolectric, prints what Compose shows and, in NATIVE graphics mode, saves a screenshot
 * (target/screenshots/run-app.png, or -Drun.screenshot=FILE). -Drun.setupDone=true starts as after
 * setup (Home); otherwise a fresh install shows Setup first.
 *   x86_64:  mvn test -Dtest=RunApp -Drobolectric.graphicsMode=NATIVE
 *   any:     mvn test -Dtest=RunApp
 *   or:      mvn test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-mdpi")
class RunApp {
    @Test
    fun start() {
        val t0 = System.nanoTime()
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("run.setupDone") == "true") UiPreferences(app).setupDone = true
        AppScreen.prepare(app)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        AppScreen.settle(1500)
        println("launched ${cls.name} in ${(System.nanoTime() - t0) / 1_000_000} ms")
        println("screen texts: ${AppScreen.texts()}")
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val file = AppScreen.saveScreenshot(activity.window.decorView, File(System.getProperty("run.screenshot", "target/screenshots/run-app.png")))
            println("screenshot: ${file.absolutePath}")
        }
    }
}

/** `mvn test-compile exec:exec@run-app`: RunApp in a forked JVM; NATIVE graphics on x86_64. */
object RunAppMain {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val arch = System.getProperty("os.arch")
        if (System.getProperty("robolectric.graphicsMode") == null && (arch == "amd64" || arch == "x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE")
        }
        val result = JUnitCore.runClasses(RunApp::class.java)
        result.failures.forEach { println(it.trace) }
        // Robolectric leaves a non-daemon "SDK 35 Main Thread" behind: end the JVM explicitly.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
