/*
 * Starts MainActivity under Robolectric and checks which page its WebView loads at launch. The
 * first test uses the default preferences; the second writes the url, caisse, enseigne and magasin
 * preferences beforehand. Each test builds the activity with setup(), which runs its lifecycle
 * through to resumed. It then idles the main looper, so work posted during startup runs before the
 * assertions read the shadow WebView.
 */
package com.rallatro.smartsales

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// The real application from the manifest starts, Hilt injects MainActivity, and the WebView
// opens the till.
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensTheDefaultTillWithTheInjectedViewModel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        assertTrue(activity.application is SmartSalesApplication)
        assertNotNull(activity.viewModel)
        assertEquals("https://app.vendor.example/smart/sales/", shadowOf(activity.binding.webview).lastLoadedUrl)
    }

    @Test
    fun opensTheUrlSettingWithTheIdentityTokensInTheUserAgent() {
        // commit() writes the values synchronously, so they are in place before the activity is
        // built and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("url", "shop.test").putString("caisse", "3")
            .putString("enseigne", "E").putString("magasin", "12").commit()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()

        val webView = activity.binding.webview
        // Only the host comes from the url preference; the scheme and the /smart/sales/ path are
        // the same as in the default case.
        assertEquals("https://shop.test/smart/sales/", shadowOf(webView).lastLoadedUrl)
        // endsWith leaves room for whatever default agent string WebView puts first; the tokens
        // follow in caisse, enseigne, magasin order.
        assertTrue(webView.settings.userAgentString.endsWith(" (caisse=3) (enseigne=E) (magasin=12)"))
    }
}
