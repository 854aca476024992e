package com.rallatro.smartsales

import android.os.Environment
import androidx.preference.PreferenceManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Sets the preferences, then starts MainActivity as the app does. */
fun startMainActivity(vararg prefs: Pair<String, String>): MainActivity {
    val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
    prefs.forEach { (key, value) -> editor.putString(key, value) }
    editor.commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }
}

/** Terminal calls run on Dispatchers.IO: idles the main looper until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

val MainActivity.banner: String get() = binding.textWait.text.toString()

val MainActivity.loadedUrl: String? get() = shadowOf(binding.webview).lastLoadedUrl

/** Waits until the banner leaves the pending state and returns its text. */
fun MainActivity.awaitOutcome(): String {
    waitFor { banner.isNotEmpty() && banner != "Transaction en attente" }
    return banner
}

/** Hands a page to the WebViewClient and answers its JavaScript with the page's HTML, escaped as WebView does. */
fun MainActivity.deliverPage(html: String) {
    val webView = shadowOf(binding.webview)
    webView.performSuccessfulPageLoadClientCallbacks()
    binding.webview.loadUrl("https://app.vendor.example/smart/sales/caisse")
    webView.performNoPageLoadClientCallbacks()
    ShadowLooper.idleMainLooper()
    webView.lastEvaluatedJavascriptCallback.onReceiveValue("\"" + html.replace("<", "\\u003C") + "\"")
    ShadowLooper.idleMainLooper()
}

/** The log file that a terminal method wrote today: Downloads/logs_<method>/yyyy/MM/dd/<name>. */
fun logFile(method: String, name: String) = File(
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
    "logs_$method/${LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))}/$name"
)

/** A stand-in from stubs/, started as the README starts it, on a free port. */
class Stub(file: String) : AutoCloseable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/$file", "0")
        .redirectErrorStream(true).start()
    val port: Int = process.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
    override fun close() {
        process.destroy()
    }
}

/** A terminal on a free port that reads a request, answers with reply and hangs up; block gets the port. */
fun oneReplyTerminal(reply: String, block: (port: Int) -> Unit) {
    ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
        val terminal = thread {
            server.accept().use { socket ->
                socket.getInputStream().read(ByteArray(4096))
                socket.getOutputStream().write(reply.toByteArray())
                socket.shutdownOutput()
                socket.getInputStream().readBytes()
            }
        }
        block(server.localPort)
        terminal.join(5_000)
    }
}
