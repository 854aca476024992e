/*
 * Robolectric tests that run payments end to end against servers on the loopback address. A
 * payment request, from a comment in the delivered page or from the test-payment button, goes to
 * the terminal chosen in the preferences, and the outcome shows in the banner and, on acceptance,
 * as a redirect of the WebView. confirmRedirect checks that redirect and extracts its reference,
 * payment mode and amount, while backgroundRes and touchIsConsumed read the banner's drawables and
 * whether the page is masked. Refusals are checked by the banner text and by the absence of a
 * redirect.
 */
package com.rallatro.smartsales

import android.view.MotionEvent
import android.view.View
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Payments through MainActivity, the view model and the terminals, and the banner.
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    /**
     * Groups are the 12-digit reference, the payment mode and the amount, and the URL must end
     * after the amount; "…?confirmation_tpe=123456789012&modereg=1&montant=12.5" gives
     * ("123456789012", "1", "12.5").
     */
    private val confirmRedirect = Regex("""/smart/sales/vente-paiement\?confirmation_tpe=(\d{12})&modereg=(\d+)&montant=([\d.]+)$""")

    /**
     * The resource id the view's background was created from, so banner states can be compared by
     * drawable.
     */
    private fun MainActivity.backgroundRes(view: View) = shadowOf(view.background).createdFromResId

    /**
     * Feeds a down event to the WebView's touch listener and returns whether it was consumed,
     * which is how a masked page shows; the listener must be set.
     */
    private fun MainActivity.touchIsConsumed() = shadowOf(binding.webview).onTouchListener
        .onTouch(binding.webview, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))

    @Test
    fun pageCommentReachesTheTerminalThroughTheJavaScriptCallback() {
        Stub("PlanetTerminal.java").use { planet ->
            val activity = startMainActivity("host" to "127.0.0.1", "port" to "${planet.port}")
            activity.deliverPage("<html><body><!--[cc-cancel 500:EUR:5.00:1:REF42:77]--></body></html>")

            assertEquals("Transaction acceptée", activity.awaitOutcome())
            // The redirect carries the comment's last field, 77, as conf_suppr_reg_tpe.
            waitFor { activity.loadedUrl!!.endsWith("/smart/sales/vente-paiement?conf_suppr_reg_tpe=77") }
        }
    }

    @Test
    fun testPaymentButtonSendsItsFixedConfirm() {
        Stub("PlanetTerminal.java").use { planet ->
            val activity = startMainActivity("host" to "127.0.0.1", "port" to "${planet.port}")
            activity.binding.testPaiement.performClick()

            assertEquals("Transaction acceptée", activity.awaitOutcome())
            waitFor { activity.loadedUrl!!.contains(confirmRedirect) }
            val (_, modeReg, amount) = confirmRedirect.find(activity.loadedUrl!!)!!.destructured
            // The button sends fixed values, so mode 300 and amount 123.45 appear whatever the
            // page holds.
            assertEquals("300" to "123.45", modeReg to amount)
        }
    }

    @Test
    fun planetAcceptsAConfirmWritesTheLogAndRedirects() {
        Stub("PlanetTerminal.java").use { planet ->
            val activity = startMainActivity("payment_terminal" to "Planet", "host" to "127.0.0.1", "port" to "${planet.port}")
            activity.deliverPage("<html><!--[cc-confirm 1250:EUR:12.50:1:IGNORED:9]--></html>")

            assertEquals("Transaction acceptée", activity.awaitOutcome())
            assertEquals(R.drawable.notification_success, activity.backgroundRes(activity.binding.notificationContainer))
            waitFor { activity.loadedUrl!!.contains(confirmRedirect) }
            // The comment's 12.50 comes back as 12.5 in both the redirect and the log, and the log
            // file is named after the redirect's 12-digit reference rather than any text from the
            // comment.
            val (reference, modeReg, amount) = confirmRedirect.find(activity.loadedUrl!!)!!.destructured
            assertEquals("1" to "12.5", modeReg to amount)
            val log = logFile("planet", "${reference}_OK.txt")
            // The stand-in echoes the request's reference and amount in its accepted response.
            assertTrue(log.readText().contains("""RequesterTransRefNum="$reference"><Result>A</Result><Amount>12.5</Amount>"""))
        }
    }

    @Test
    fun concertAcceptsAPaymentAndSavesTheTicket() {
        Stub("ConcertTerminal.java").use { concert ->
            val activity = startMainActivity(
                "payment_terminal" to "Concert", "host" to "127.0.0.1", "port" to "${concert.port}", "tid" to "01"
            )
            activity.binding.testPaiement.performClick()

            assertEquals("Transaction acceptée", activity.awaitOutcome())
            waitFor { activity.loadedUrl!!.contains(confirmRedirect) }
            val reference = confirmRedirect.find(activity.loadedUrl!!)!!.groupValues[1]
            val ticket = logFile("concert-v3", "${reference}_OK_ticket.txt").readText()
            // 123.45 becomes 12345 cents, padded to eight digits in the ticket.
            assertTrue(ticket.contains("Montant (centimes) : 00012345"))
            assertTrue(ticket.contains("Devise : 978"))
        }

        // ZT and BA carry fixed-length values with no length prefix.
        oneReplyTerminal("ZT978AE00210BA1\n") { port ->
            val activity = startMainActivity("payment_terminal" to "Concert", "host" to "127.0.0.1", "port" to "$port")
            activity.binding.testPaiement.performClick()
            assertEquals("Transaction acceptée", activity.awaitOutcome())
        }
    }

    @Test
    fun bannerStylesEachStateAndCloseButtonHidesItAndUnmasks() {
        val activity = startMainActivity()
        val viewModel = activity.viewModel
        viewModel.displayTextState("Transaction en attente", R.drawable.grey)
        viewModel.toggleInteraction(false)
        waitFor { activity.banner == "Transaction en attente" }
        // Grey maps to the pending drawables for both container and accent, and with interaction
        // off the WebView consumes touches.
        assertEquals(R.drawable.notification_pending, activity.backgroundRes(activity.binding.notificationContainer))
        assertEquals(R.drawable.notification_accent_pending, activity.backgroundRes(activity.binding.notificationAccent))
        assertTrue(activity.touchIsConsumed())

        viewModel.displayTextState("Transaction refusée", R.drawable.red)
        viewModel.showCloseButton()
        waitFor { activity.binding.button.visibility == View.VISIBLE }
        // Red maps to the error drawable and the error text color.
        assertEquals(R.drawable.notification_error, activity.backgroundRes(activity.binding.notificationContainer))
        assertEquals(activity.getColor(R.color.notification_error_text), activity.binding.textWait.currentTextColor)

        activity.binding.button.performClick()
        // Closing the banner hides it and the button and lets touches reach the page again.
        waitFor { !activity.touchIsConsumed() }
        assertEquals(View.GONE, activity.binding.notificationContainer.visibility)
        assertEquals(View.GONE, activity.binding.button.visibility)
    }

    @Test
    fun planetRefusesARefundWithoutConnecting() {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val activity = startMainActivity("host" to "127.0.0.1", "port" to "${server.localPort}")
            activity.deliverPage("<!--[cc-refund 500:EUR:5.00:1:R:1]-->")

            assertEquals("Transaction refusée", activity.awaitOutcome())
            assertEquals(View.VISIBLE, activity.binding.button.visibility)
            // An accept that times out after 200 ms shows the refund was refused without any
            // connection to the server.
            server.soTimeout = 200
            assertThrows(SocketTimeoutException::class.java) { server.accept() }
        }
    }

    @Test
    fun planetRefusesAnUnreachableAddressAndAHangUpBeforeTheClosingTag() {
        // Opening and closing a socket leaves a loopback port with nothing listening, so
        // connecting fails.
        val closedPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        val activity = startMainActivity("host" to "127.0.0.1", "port" to "$closedPort")
        activity.binding.testPaiement.performClick()

        assertEquals("Transaction refusée", activity.awaitOutcome())
        assertFalse(activity.loadedUrl!!.contains("vente-paiement"))

        // A reply that stops before the closing tag is refused even though it carries the same
        // Result A as an accepted response.
        oneReplyTerminal("""<Response Type="EftSettlementEmv"><Result>A</Result>""") { port ->
            val cutOff = startMainActivity("host" to "127.0.0.1", "port" to "$port")
            cutOff.binding.testPaiement.performClick()
            assertEquals("Transaction refusée", cutOff.awaitOutcome())
        }
    }

    @Test
    fun concertRefusesAnUnknownLocationIdAndARefusalCode() {
        Stub("ConcertTerminal.java").use { concert ->
            val activity = startMainActivity(
                "payment_terminal" to "Concert", "host" to "127.0.0.1", "port" to "${concert.port}", "lid" to "autre"
            )
            // A location id the terminal does not know ends in a refusal.
            activity.binding.testPaiement.performClick()
            assertEquals("Transaction refusée", activity.awaitOutcome())
        }

        // A reply with a different code from the accepted one is refused and gives no redirect.
        oneReplyTerminal("AE00205\n") { port ->
            val refused = startMainActivity(
                "payment_terminal" to "Concert", "host" to "127.0.0.1", "port" to "$port", "lid" to "Ingenico"
            )
            refused.binding.testPaiement.performClick()
            assertEquals("Transaction refusée", refused.awaitOutcome())
            assertFalse(refused.loadedUrl!!.contains("vente-paiement"))
        }
    }
}
