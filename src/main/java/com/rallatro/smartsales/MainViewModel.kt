/*
 * Takes HTML from a page, extracts a payment request and sends it to the payment terminal type
 * named in preferences. Planet and Concert requests run to completion inside a coroutine here.
 * Worldline and Adyen requests are started through activity result launchers, and their results
 * come back later through onWorldlineResponse and onAdyenResponse. The requestData flow holds the
 * latest request and is read by the response and error handlers. Every UI change is sent as a
 * MainEvent on the events flow. A launcher must be assigned before its terminal type receives a
 * request.
 */
package com.rallatro.smartsales

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.rallatro.smartsales.html.ActionRequestData
import com.rallatro.smartsales.html.AdyenTerminal
import com.rallatro.smartsales.html.Concert
import com.rallatro.smartsales.html.Planet
import com.rallatro.smartsales.html.TransactionDataLookup
import com.rallatro.smartsales.html.Worldline
import com.rallatro.smartsales.settings.TpeConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Base64
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import timber.log.Timber

class MainViewModel
    @Inject
    constructor(
        @param:ApplicationContext private val applicationContext: Context,
    ) : ViewModel() {
        // Holds the terminal settings read per request ("payment_terminal", "host", "port", "tid",
        // "lid") and the last transaction identifiers written after successful Adyen or Worldline
        // payments.
        private val prefs: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(applicationContext)

        // With ignoreUnknownKeys set, terminal responses that carry fields absent from
        // AdyenResponse or WorldlineResponse still decode instead of throwing.
        private val jsonDeserializer by lazy {
            Json {
                ignoreUnknownKeys = true
            }
        }

        // The flow is created with no replay, so an event emitted while nothing collects is
        // dropped rather than delivered later.
        private val _event = MutableSharedFlow<MainEvent>()
        val events: SharedFlow<MainEvent> = _event.asSharedFlow()

        // Latest request parsed from HTML; the Adyen and Worldline callbacks arrive after gotHtml
        // returns and rely on this value to build logs, messages and redirects.
        private val requestData = MutableStateFlow<ActionRequestData?>(null)
        private var worldline: Worldline? = null // will not show logs if not initialized like in Adyen
        private var adyen: AdyenTerminal? = null
        // Must be assigned before a Worldline request is handled, or reading it throws
        // UninitializedPropertyAccessException.
        lateinit var worldlineResultLauncher: ActivityResultLauncher<Intent>
        var adyenResultLauncher: ActivityResultLauncher<Intent>? = null

        // If TransactionDataLookup.find returns null, the coroutine returns from inside update, so
        // requestData keeps its previous value and no terminal is contacted. A terminal type
        // matching none of the four names also does nothing.
        fun gotHtml(html: String) =
            viewModelScope.launch {
                // if successfully parsed, it will be handled here
                requestData.update { TransactionDataLookup.find(html) ?: return@launch }

                // With no stored "payment_terminal" value, the type defaults to "Planet".
                val terminalType = getTerminalType()
                val data = requestData.value ?: return@launch

                // open Terminal window
                when (terminalType) {
                    "Planet" -> data.handlePlanetRequest()
                    "Concert" -> data.handleConcertRequest()
                    "Worldline" -> data.handleWorldlineRequest()
                    "Adyen" -> {
                        // BuildConfig.ADYEN_ENABLED is set per build variant, so an "Adyen"
                        // setting in a disabled build shows the refusal state instead of opening a
                        // terminal.
                        if (BuildConfig.ADYEN_ENABLED) {
                            data.handleAdyenRequest()
                        } else {
                            onAdyenError("Adyen is disabled in this build variant")
                        }
                    }
                }
            }

        // A new Worldline is created for each request and replaces the previous one, so later
        // response logging goes to the terminal of the most recent request.
        private suspend fun ActionRequestData.handleWorldlineRequest() {
            worldline =
                Worldline(applicationContext, worldlineResultLauncher)
            worldline?.processRequest(this)
        }

        private suspend fun ActionRequestData.handleAdyenRequest() {
            // Same "lid" key that Concert and Planet use as merchant id; a missing value becomes
            // an empty string.
            val merchantId: String = prefs.getString("lid", "") ?: ""

            // The terminal is kept in a field because onAdyenResponse and onAdyenError log through
            // it after the activity returns.
            adyen = AdyenFeature.createTerminal(applicationContext, merchantId, adyenResultLauncher)
            adyen?.processRequest(this)
        }

        private suspend fun ActionRequestData.handleConcertRequest() {
            // pull needed & not sensitive config values from preferences
            val paymentHostname = (prefs.getString("host", "") ?: return)
            // No default port here, so a missing or non-numeric "port" gives null in TpeConfig.
            val terminalPort: Int? =
                prefs.getString("port", null)?.toIntOrNull()
            val terminalId: String = (prefs.getString("tid", "") ?: "")
            val merchantId = (prefs.getString("lid", "") ?: "")
            val config = TpeConfig(paymentHostname, terminalPort, terminalId, merchantId)

            val concert =
                Concert(
                    tpeConfig = config,
                    toggleInteraction = ::toggleInteraction,
                    displayTextState = ::displayTextState,
                    showCloseButton = ::showCloseButton,
                )

            // processResponse runs on every outcome, and the redirect only follows when isSuccess
            // accepts the same response.
            val response = concert.processRequest(this)
            concert.processResponse(this, response)

            // open webpage to /vente-paiement only when payment is ok
            if (concert.isSuccess(response)) redirectUrlOnSuccess(this)
        }

        private suspend fun ActionRequestData.handlePlanetRequest() {
            // pull needed & not sensitive config values from preferences
            val paymentHostname = (prefs.getString("host", "localhost") ?: return)
            val terminalPort: Int? =
                prefs.getString("port", "1236")?.toIntOrNull()
            val terminalId: String = (prefs.getString("tid", "") ?: "")
            val merchantId = (prefs.getString("lid", "") ?: "")
            val config = TpeConfig(paymentHostname, terminalPort, terminalId, merchantId)

            val planet =
                Planet(
                    tpeConfig = config,
                    startPlanetIntent = ::startPlanetIntent,
                    toggleInteraction = ::toggleInteraction,
                    displayTextState = ::displayTextState,
                    showCloseButton = ::showCloseButton,
                )

            val response = planet.processRequest(this)
            planet.processResponse(this, response)

            // open webpage to /vente-paiement only when payment is ok
            if (planet.isSuccess(response)) redirectUrlOnSuccess(this)
        }

        // region UI Callbacks
        internal fun toggleInteraction(enabled: Boolean) {
            // Each UI callback launches on Dispatchers.Main so it can be passed as a function
            // reference to terminal classes that call it from any thread.
            viewModelScope.launch(Dispatchers.Main) { _event.emit(MainEvent.ToggleInteraction(enabled)) }
        }

        internal fun displayTextState(
            text: String,
            drawable: Int,
        ) {
            viewModelScope.launch(Dispatchers.Main) { _event.emit(MainEvent.DisplayState(text, drawable)) }
        }

        internal fun showCloseButton() {
            viewModelScope.launch(Dispatchers.Main) { _event.emit(MainEvent.ShowCloseButton) }
        }

        internal fun startPlanetIntent() {
            viewModelScope.launch(Dispatchers.Main) { _event.emit(MainEvent.StartPlanetIntent) }
        }

        // Only confirm, cancel and refund actions redirect; any other action yields null and no
        // event is emitted. For example, action "cc-cancel" with idReglement 42 gives
        // "/vente-paiement?conf_suppr_reg_tpe=42".
        private fun redirectUrlOnSuccess(data: ActionRequestData) {
            val url =
                when (data.action) {
                    "cc-confirm" -> "/vente-paiement?confirmation_tpe=${data.referencePaiement}&modereg=${data.modeReg}&montant=${data.priceFloat}"
                    "cc-cancel" -> "/vente-paiement?conf_suppr_reg_tpe=${data.idReglement}"
                    "cc-refund" -> "/ASK_DANA"
                    else -> null
                } ?: return
            viewModelScope.launch(Dispatchers.Main) {
                _event.emit(MainEvent.RedirectUrl(url))
            }
        }

        // endregion

        private fun getTerminalType(): String =
            prefs.getString("payment_terminal", "Planet") ?: "Planet"

        // ADYEN METHODS
        // handles the result after sending data to adyen payment terminal
        fun onAdyenResponse(
            paymentResultData: String,
            success: Boolean,
        ) {
            // The result arrives Base64-encoded and is decoded as UTF-8 JSON text before parsing.
            val decodedResult: String =
                String(Base64.getDecoder().decode(paymentResultData), Charsets.UTF_8)

            adyen?.logMessage("Decoded result:")
            adyen?.logMessage(decodedResult)

            val currentRequestData = requestData.value
            // Success needs both the success flag and a stored request, because logging and the
            // redirect use that request.
            if (success && currentRequestData != null) {
                val jsonAdyenResponse = parseAndSaveLastTransactionInfos(decodedResult)

                // Extract receipt text from parsed response
                val cashierReceiptText =
                    jsonAdyenResponse
                        ?.saleToPOIResponse
                        ?.paymentResponse
                        ?.paymentReceipt
                        ?.firstOrNull { receipt ->
                            receipt.documentQualifier == "CashierReceipt"
                        }?.outputContent
                        ?.outputText
                        ?.joinToString("\n") { item ->
                            item.text
                        }

                val customerReceiptText =
                    jsonAdyenResponse
                        ?.saleToPOIResponse
                        ?.paymentResponse
                        ?.paymentReceipt
                        ?.firstOrNull { receipt ->
                            receipt.documentQualifier == "CustomerReceipt"
                        }?.outputContent
                        ?.outputText
                        ?.joinToString("\n") { item ->
                            item.text
                        }
                adyen?.saveLog(
                    currentRequestData,
                    true,
                    cashierReceiptText,
                    customerReceiptText,
                )

                // The Adyen messages are chosen by modeReg: 1 shows a refund, 2 shows a
                // cancellation, and any other value or a null request shows a transaction.
                val msg =
                    when (requestData.value?.modeReg) {
                        1 -> "Remboursement accepté"
                        2 -> "Annulation acceptée"
                        else -> "Transaction acceptée"
                    }
                displayTextState(msg, R.drawable.green)
                toggleInteraction(false) // unmask
                redirectUrlOnSuccess(currentRequestData)
            } else {
                // extract the error
                onAdyenError("Payment Failed")
                if (currentRequestData != null) adyen?.saveLog(currentRequestData, false)
            }
        }

        // Returns the parsed response, or null on any parse or save failure after logging it. The
        // transaction ID and timestamp are stored only when the POI transaction data is present,
        // and the success flow carries on without receipts when this returns null.
        private fun parseAndSaveLastTransactionInfos(decodedResult: String) =
            try {
                // 1. Parse the JSON
                val jsonAdyenResponse =
                    jsonDeserializer.decodeFromString<AdyenResponse>(decodedResult)

                // 2. Extract Data (POI ID)
                jsonAdyenResponse.saleToPOIResponse.paymentResponse
                    ?.poiData
                    ?.poiTransactionID
                    ?.let {
                        // 3. Save Data to SharedPreferences
                        prefs
                            .edit()
                            .putString("adyen-last-transactionID", it.transactionID)
                            .putString("adyen-last-transactionTimeStamp", it.timeStamp)
                            .apply()
                    }
                jsonAdyenResponse
            } catch (e: Throwable) {
                Timber.e(e, "Failed to parse JSON response or save to prefs")
                null
            }

        // Shows the refusal text in red, re-enables interaction and offers a close button; the
        // wording follows the same modeReg mapping as the success path.
        fun onAdyenError(errorMessage: String) {
            val msg =
                when (requestData.value?.modeReg) {
                    1 -> "Remboursement refusé"
                    2 -> "Annulation refusée"
                    else -> "Transaction refusée"
                }
            displayTextState(msg, R.drawable.red)
            toggleInteraction(false) // unmask
            showCloseButton()
            adyen?.logError("$msg: $errorMessage")
        }

        fun onWorldlineResponse(responseJson: String) {
            worldline?.logMessage("Worldline response:")
            worldline?.logMessage(responseJson)

            val currentRequestData = requestData.value
            try {
                // Any decode error jumps to the catch block, which reports the exception message
                // and logs the request as failed.
                val response = jsonDeserializer.decodeFromString<WorldlineResponse>(responseJson)

                if (response.result == WorldlineResponse.RESULT_SUCCESS && currentRequestData != null) {
                    // Extract and save paymentSolutionReference
                    val updatedRequestData =
                        response.paymentSolutionReference?.let { paymentSolutionRef ->
                            prefs
                                .edit()
                                .putString("worldline-last-paymentSolutionReference", paymentSolutionRef)
                                .apply()
                            // Update requestData with paymentSolutionReference
                            currentRequestData.copy(referencePaiement = paymentSolutionRef)
                        } ?: currentRequestData
                    // Writes the updated copy back so that later reads of requestData, such as by
                    // onWorldlineError, see the new reference.
                    requestData.update { updatedRequestData }

                    worldline?.saveLog(updatedRequestData, true)

                    // Unlike the Adyen path, Worldline chooses its wording from action rather than
                    // modeReg.
                    val msg =
                        when (updatedRequestData.action) {
                            "cc-refund" -> "Remboursement accepté"
                            "cc-cancel" -> "Annulation acceptée"
                            else -> "Transaction acceptée"
                        }
                    displayTextState(msg, R.drawable.green)
                    toggleInteraction(false)
                    redirectUrlOnSuccess(updatedRequestData)
                } else {
                    onWorldlineError("Payment Failed")
                    if (currentRequestData != null) worldline?.saveLog(currentRequestData, false)
                }
            } catch (e: Throwable) {
                Timber.e(e, "Failed to parse Worldline response")
                // An exception with a null message is reported as "Unknown error".
                onWorldlineError(e.message ?: "Unknown error")
                if (currentRequestData != null) worldline?.saveLog(currentRequestData, false)
            }
        }

        fun onWorldlineError(errorMessage: String) {
            // Uses the same action-based wording as the Worldline success path, so a failed refund
            // reads "Remboursement refusé".
            val msg =
                when (requestData.value?.action) {
                    "cc-refund" -> "Remboursement refusé"
                    "cc-cancel" -> "Annulation refusée"
                    else -> "Transaction refusée"
                }
            displayTextState(msg, R.drawable.red)
            toggleInteraction(false)
            showCloseButton()
            worldline?.logError("$msg: $errorMessage")
        }
    }
