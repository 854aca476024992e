package com.rallatro.smartsales

import androidx.preference.PreferenceManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command (not part of the test run): starts SmartSalesApplication and
 * MainActivity under Robolectric and prints what the screen shows. -Dpref.<key>=<value> sets a
 * preference first; -Dpay presses the test-payment button and waits for the terminal's answer.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        System.getProperties().stringPropertyNames().filter { it.startsWith("pref.") }
            .forEach { editor.putString(it.removePrefix("pref."), System.getProperty(it)) }
        editor.commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        if (System.getProperty("pay") != null) {
            activity.binding.testPaiement.performClick()
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline &&
                activity.binding.textWait.text.let { it.isEmpty() || it == "Transaction en attente" }) {
                Thread.sleep(50)
                ShadowLooper.idleMainLooper()
            }
        }
        println("WebView URL: ${shadowOf(activity.binding.webview).lastLoadedUrl}")
        println("Banner: ${activity.binding.textWait.text}")
    }
}
