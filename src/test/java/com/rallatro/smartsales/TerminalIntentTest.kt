/*
 * Drives MainActivity's payment paths end to end. A payment starts either from a click on the
 * test-payment button or from a delivered page whose HTML comment names an action. Each outcome is
 * read from the banner text, the WebView's last URL and the stored preferences. For the
 * intent-based terminal, helpers capture the request the app started for a result and feed a
 * result back through the shadow activity. The other terminal is answered by calling the view
 * model directly. Terminal calls finish off the main thread, so every check goes through waitFor.
 */
package com.rallatro.smartsales

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.preference.PreferenceManager
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Worldline, by intent, and Adyen, disabled in this build variant.
@RunWith(RobolectricTestRunner::class)
class TerminalIntentTest {
    /**
     * The request appears only after background work, hence the wait; reading
     * nextStartedActivityForResult also takes it off the shadow's queue, so each call yields the
     * next request once.
     */
    private fun MainActivity.worldlineRequest(): Intent {
        waitFor { shadowOf(this).peekNextStartedActivityForResult() != null }
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    /**
     * A null response sends no data Intent at all, which is how these tests model the terminal
     * giving nothing back.
     */
    private fun MainActivity.answerWorldline(request: Intent, resultCode: Int, response: String?) {
        shadowOf(this).receiveResult(request, resultCode, response?.let { Intent().putExtra("WPI_RESPONSE", it) })
    }

    private val MainActivity.prefs get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Builds a Base64-encoded JSON reply with a success result, a transaction ID and a timestamp;
     * this is the string handed to the view model's response handler.
     */
    private fun adyenResult(transactionId: String) = Base64.getEncoder().encodeToString(
        """{"SaleToPOIResponse":{"PaymentResponse":{"Response":{"Result":"Success"},
        "POIData":{"POITransactionID":{"TransactionID":"$transactionId","TimeStamp":"2026-12-16T10:00:00Z"}}}}}"""
            .toByteArray()
    )

    @Test
    fun worldlinePaymentGoesOutByIntentAndItsAnswerIsAccepted() {
        val activity = startMainActivity("payment_terminal" to "Worldline")
        activity.binding.testPaiement.performClick()

        val request = activity.worldlineRequest()
        assertEquals("com.worldline.payment.action.PROCESS_TRANSACTION", request.action)
        assertEquals("WPI_SVC_PAYMENT", request.getStringExtra("WPI_SERVICE_TYPE"))
        assertEquals("2.1", request.getStringExtra("WPI_VERSION"))
        assertTrue(request.getStringExtra("WPI_SESSION_ID")!!.isNotEmpty())
        val json = JSONObject(request.getStringExtra("WPI_REQUEST")!!)
        // The request carries the amount in cents, 12345; the confirmation URL below carries the
        // same amount as 123.45.
        assertEquals("EUR" to 12345, json.getString("currency") to json.getInt("requestedAmount"))

        activity.answerWorldline(request, Activity.RESULT_OK, """{"result":"WPI_RESULT_SUCCESS","paymentSolutionReference":"PSR-9"}""")
        waitFor { activity.loadedUrl!!.endsWith("/vente-paiement?confirmation_tpe=PSR-9&modereg=300&montant=123.45") }
        assertEquals("Transaction acceptée", activity.banner)
        // The reference is kept in preferences so that a later cancel can send it, as the next
        // test checks.
        assertEquals("PSR-9", activity.prefs.getString("worldline-last-paymentSolutionReference", null))
        // The log is written under today's date and named after the reference followed by _OK.
        assertTrue(logFile("worldline", "PSR-9_OK.txt").readText().contains("WPI_RESULT_SUCCESS"))
    }

    @Test
    fun worldlineCancelSendsTheStoredReference() {
        // The stored reference is seeded before startup rather than produced by a payment.
        val activity = startMainActivity("payment_terminal" to "Worldline", "worldline-last-paymentSolutionReference" to "PSR-7")
        activity.deliverPage("<!--[cc-cancel 500:EUR:5.00:2:R:44]-->")

        val request = activity.worldlineRequest()
        assertEquals("WPI_SVC_CANCEL_PAYMENT", request.getStringExtra("WPI_SERVICE_TYPE"))
        // The request sends PSR-7 from preferences, not the R reference written in the page's
        // comment.
        assertEquals("PSR-7", JSONObject(request.getStringExtra("WPI_REQUEST")!!).getString("paymentSolutionReference"))
    }

    @Test
    fun worldlineFailureNoResponseAndUnreadableJsonAreRefused() {
        val activity = startMainActivity("payment_terminal" to "Worldline")
        // Each case pairs an action with a bad outcome: a failure result, no data with
        // RESULT_CANCELED, and unparsable JSON. Each expects its own refusal text.
        val cases = listOf(
            Triple("<!--[cc-confirm 100:EUR:1.00:1]-->", """{"result":"WPI_RESULT_FAILURE"}""", "Transaction refusée"),
            Triple("<!--[cc-cancel 100:EUR:1.00:2:R:1]-->", null, "Annulation refusée"),
            Triple("<!--[cc-refund 100:EUR:1.00:1]-->", "{not json", "Remboursement refusé"),
        )
        for ((page, response, refusal) in cases) {
            activity.deliverPage(page)
            val request = activity.worldlineRequest()
            activity.answerWorldline(request, if (response == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, response)
            waitFor { activity.banner == refusal }
            // After every refusal the button is shown again.
            assertEquals(View.VISIBLE, activity.binding.button.visibility)
        }
        // deliverPage loads the till page each time, so ending on it shows that no refusal
        // navigated anywhere.
        assertTrue(activity.loadedUrl!!.endsWith("/smart/sales/caisse"))
    }

    @Test
    fun adyenIsRefusedInThisBuild() {
        val activity = startMainActivity("payment_terminal" to "Adyen")
        // With this setting, the test-payment click ends in a refusal without any request being
        // started for a result.
        activity.binding.testPaiement.performClick()

        waitFor { activity.banner == "Transaction refusée" }
        assertEquals(View.VISIBLE, activity.binding.button.visibility)
    }

    @Test
    fun adyenResponseStoresTheTransactionAndFollowsModeReg() {
        val activity = startMainActivity("payment_terminal" to "Adyen")
        activity.deliverPage("<!--[cc-confirm 100:EUR:1.00:1]-->")
        // Before any response is handed in, the banner settles on a refusal text.
        waitFor { activity.banner == "Remboursement refusé" }

        // A successful reply afterwards turns the banner to accepted, loads a confirmation URL and
        // stores the transaction ID and timestamp.
        activity.viewModel.onAdyenResponse(adyenResult("T-1"), true)
        waitFor { activity.banner == "Remboursement accepté" }
        waitFor { activity.loadedUrl!!.contains("/vente-paiement?confirmation_tpe=") }
        assertEquals("T-1", activity.prefs.getString("adyen-last-transactionID", null))
        assertEquals("2026-12-16T10:00:00Z", activity.prefs.getString("adyen-last-transactionTimeStamp", null))

        activity.deliverPage("<!--[cc-cancel 100:EUR:1.00:2:R:61]-->")
        waitFor { activity.banner == "Annulation refusée" }
        activity.viewModel.onAdyenResponse(adyenResult("T-2"), true)
        waitFor { activity.banner == "Annulation acceptée" }
        // For a cancel, the confirmation URL carries the page's last field, 61, as
        // conf_suppr_reg_tpe.
        waitFor { activity.loadedUrl!!.endsWith("/vente-paiement?conf_suppr_reg_tpe=61") }

        activity.binding.button.performClick()
        // With false as the second argument the outcome is refused, and the stored ID stays T-2,
        // so T-3 is not saved.
        activity.viewModel.onAdyenResponse(adyenResult("T-3"), false)
        waitFor { activity.banner == "Annulation refusée" }
        assertEquals("T-2", activity.prefs.getString("adyen-last-transactionID", null))
    }
}
