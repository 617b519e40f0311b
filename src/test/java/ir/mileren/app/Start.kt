/*
 * Launches MainActivity under Robolectric and feeds its Capacitor bridge calls, each given as a
 * plugin, a method and JSON options, printing each reply. main packs the command arguments or
 * standard input into the calls property and runs this class through JUnit, so run can read them
 * after launch. call posts each message to the WebView's androidBridge interface and waits for the
 * reply script that carries its callback id.
 */
package ir.mileren.app

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import kotlin.system.exitProcess

/** The app's start on Robolectric, its host: posts each call (`Plugin method {options}`) as the web page does. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = launch()
        for (line in System.getProperty("calls", "").lines()) {
            // Splits into at most three parts so the JSON options may contain spaces; shorter
            // lines, blank ones included, are skipped.
            val c = line.trim().split(Regex("\\s+"), 3)
            if (c.size == 3) println(call(app, c[0], c[1], c[2]))
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Arguments a b c d e f chunk into the lines "a b c" and "d e f"; a short last group
            // gives a line that run skips.
            val calls = if (args.isEmpty()) System.`in`.reader().readText() else args.toList().chunked(3).joinToString("\n") { it.joinToString(" ") }
            System.setProperty("calls", calls)
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        fun launch(): MainActivity {
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /**
         * Shared by every call, so each message gets a new callback id.
         */
        private var callbacks = 0

        fun call(app: MainActivity, plugin: String, method: String, options: String): String {
            val web = shadowOf(app.bridge.webView)
            val id = (++callbacks).toString()
            val message = JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", JSONObject(options)).put("type", "message")
            (web.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
            // Allows up to 500 rounds of idling plus a 10 ms sleep, about five seconds, before
            // giving up.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                val js = web.lastEvaluatedJavascript
                // Keeps the span from the first { to the last }, the JSON object inside the reply
                // script.
                if (js != null && js.contains("\"callbackId\":\"$id\"")) return js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)
                Thread.sleep(10)
            }
            return "no reply to $plugin.$method"
        }
    }
}
