/*
 * Sends a card payment, cancel or refund request to the Worldline terminal app as an Android
 * intent, started through the result launcher the caller supplies. processRequest picks a WPI
 * service type from the action, builds a UTC timestamp session id and a JSON request body, then
 * launches the intent; any reply arrives through that launcher rather than as a return value.
 * Cancel and refund read the last payment solution reference from the default shared preferences.
 * Messages logged along the way build up in logMessages, and saveLog writes them to a file.
 */
package com.rallatro.smartsales.html

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Implémentation du TPE Worldline.
 * Utilise l'intent API Worldline (WPI 2.1).
 */
class Worldline(
    private val context: Context,
    private val resultLauncher: ActivityResultLauncher<Intent>,
) : ProcessTPE<Unit>() {

    override val methodName = "worldline"

    override suspend fun processRequest(actionRequestData: ActionRequestData) {
        withContext(Dispatchers.Main) {
            logMessage("Connexion avec le TPE Worldline ...")

            // An unknown action is logged and returns from withContext before any intent is built.
            // Because of this, the else branch in buildRequestJson is never reached from here.
            val serviceType = when (actionRequestData.action) {
                "cc-confirm" -> "WPI_SVC_PAYMENT"
                "cc-cancel" -> "WPI_SVC_CANCEL_PAYMENT"
                "cc-refund" -> "WPI_SVC_REFUND"
                else -> { logError("Action inconnue: ${actionRequestData.action}"); return@withContext }
            }

            // The id is the current time to the millisecond, so two requests made within the same
            // millisecond get the same id.
            val sessionId = generateSessionId()
            val requestJson = buildRequestJson(actionRequestData)

            logMessage("Service type: $serviceType")
            logMessage("Session ID: $sessionId")
            logMessage("Request: $requestJson")

            val intent = Intent("com.worldline.payment.action.PROCESS_TRANSACTION").apply {
                putExtra("WPI_SERVICE_TYPE", serviceType)
                putExtra("WPI_REQUEST", requestJson)
                putExtra("WPI_VERSION", "2.1")
                putExtra("WPI_SESSION_ID", sessionId)
            }

            // Only ActivityNotFoundException is caught, which is thrown when no installed app
            // handles this action; it is logged instead of thrown.
            try {
                logMessage("Envoi de la demande au TPE ...")
                resultLauncher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                logError("Application Worldline non trouvée sur l'appareil")
            }
        }
    }

    override suspend fun isSuccess(response: Unit): Boolean {
        throw IllegalStateException("not implemented")
    }

    override suspend fun processResponse(actionRequestData: ActionRequestData, response: Unit) {
        throw IllegalStateException("not implemented")
    }

    private fun generateSessionId(): String {
        // Locale.US keeps the digits ASCII on any device locale. The literal 'Z' is only true
        // because the next line forces UTC.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(Date())
    }

    /**
     * The amount is made positive, so -1250 cents is sent as 1250, and "eur" becomes "EUR". Cancel
     * sends only the stored reference, while refund sends the amount, currency and reference.
     */
    private fun buildRequestJson(actionRequestData: ActionRequestData): String {
        val requestedAmount = abs(actionRequestData.priceCents)
        val currency = actionRequestData.currency.uppercase()

        // Values are escaped with JSONObject.quote, which also adds the surrounding quotes
        return when (actionRequestData.action) {
            "cc-confirm" ->
                """{"currency":${JSONObject.quote(currency)},"requestedAmount":$requestedAmount}"""
            "cc-cancel" ->
                """{"paymentSolutionReference":${JSONObject.quote(getLastPaymentSolutionReference())}}"""
            "cc-refund" ->
                """{"currency":${JSONObject.quote(currency)},"requestedAmount":$requestedAmount,"paymentSolutionReference":${JSONObject.quote(getLastPaymentSolutionReference())}}"""
            else -> "{}"
        }
    }

    /**
     * Returns an empty string when nothing is stored under the key, so the reference field is then
     * sent as "".
     */
    private fun getLastPaymentSolutionReference(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getString("worldline-last-paymentSolutionReference", "") ?: ""
    }

    /**
     * Any exception from getLogFile or writeText is discarded by runCatching, so saving the log
     * never throws to the caller.
     */
    fun saveLog(actionRequestData: ActionRequestData, isSuccess: Boolean) {
        val logText = logMessages.toString()
        runCatching {
            val logFile = getLogFile(actionRequestData.referencePaiement, isSuccess)
            logFile.writeText(logText)
        }
    }
}
