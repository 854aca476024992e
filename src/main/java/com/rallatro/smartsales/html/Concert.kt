/*
 * Runs one card payment against a payment terminal over TCP, using a text format where each field
 * is a two-letter key, a three-digit length and a value. processRequest checks the terminal
 * settings, builds the request, sends it, reads one line back, splits it into a key map and
 * returns Success only when field AE equals "10". processResponse then updates the screen and
 * writes the accumulated log, plus any decoded receipt, to files. Every step appends to the same
 * log buffer, which is copied into each result.
 */
package com.rallatro.smartsales.html

import com.rallatro.smartsales.R
import com.rallatro.smartsales.settings.TpeConfig
import timber.log.Timber
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The three callbacks change the UI, so processRequest calls them only inside a switch to
 * Dispatchers.Main.
 */
class Concert(
    val tpeConfig: TpeConfig,
    val toggleInteraction: (Boolean) -> Unit,
    val displayTextState: (String, Int) -> Unit,
    val showCloseButton: () -> Unit
) : ProcessTPE<ConcertV3Result>() {
    override val methodName: String = "concert-v3"

    /**
     * The whole exchange runs on Dispatchers.IO because connect, write and readLine all block.
     */
    override suspend fun processRequest(actionRequestData: ActionRequestData): ConcertV3Result = withContext(Dispatchers.IO) {
        var sock: Socket? = null

        try {
            logMessage("Protocole : concert-v3")
            logMessage("IP : ${tpeConfig.host}:${tpeConfig.port}")
            logMessage("EmvTerminalId : ${tpeConfig.tid}")
            logMessage("RequesterLocationId : ${tpeConfig.lid}")

            logMessage("Devise : ${actionRequestData.currency}")
            logMessage("Montant (centimes) : ${actionRequestData.priceCents}")

            // Checking the settings before any socket exists means the early returns leave sock
            // null, so the finally block has nothing to close.
            if (tpeConfig.host.isBlank() || tpeConfig.port == null) {
                return@withContext displayErrorLog("Adresse IP ou Port du TPE invalide: ${tpeConfig.host}:${tpeConfig.port}")
            }

            // The check ignores case, so "Ingenico" passes as well as "ingenico".
            if (tpeConfig.lid.isNotEmpty() && tpeConfig.lid.lowercase() != "ingenico") {
                return@withContext displayErrorLog("RequesterLocationId non reconnu: ${tpeConfig.lid} (doit être vide ou 'ingenico')")
            }

            // The sign is dropped and the amount is zero-padded to eight digits, so 1250 and -1250
            // both become "00001250"; only the mode code tells the terminal the direction.
            val montantFormatted = "%08d".format(abs(actionRequestData.priceCents))
            val modeTransaction = getModeTransaction(actionRequestData)
                ?: return@withContext displayErrorLog("Type de demande inconnu: ${actionRequestData.action}")
            val deviseCode = getDeviseCode(actionRequestData)

            val messageToSend = buildRequestMessage(montantFormatted, modeTransaction, deviseCode, actionRequestData)

            logMessage("Connexion avec le TPE ${tpeConfig.host}:${tpeConfig.port} ...")

            // The connect attempt may take 5 s, and each later read may block 120 s before a
            // SocketTimeoutException, which the first catch handles.
            sock = Socket().apply {
                connect(InetSocketAddress(tpeConfig.host, tpeConfig.port), 5000)
                soTimeout = 120000
            }

            withContext(Dispatchers.Main) {
                displayTextState("Transaction en attente", R.drawable.grey)
                toggleInteraction(false)
            }

            logMessage("Envoi de la demande au TPE ...")
            logMessage("Message: $messageToSend")

            sock.getOutputStream().write(messageToSend.toByteArray(Charsets.UTF_8))

            logMessage("Attente de la réponse du TPE ...")

            val reader = sock.getInputStream().bufferedReader(Charsets.UTF_8)
            // Only the first line is read, so the terminal must end its reply with a line break or
            // close the connection; null means it closed before sending anything.
            val tpeResponse = reader.readLine()

            logMessage("Réponse reçue: $tpeResponse")

            if (tpeResponse == null) {
                logMessage("Connexion fermée par le TPE avant une réponse complète.")
                return@withContext displayErrorLog("Aucune réponse reçue ou connexion fermée prématurément.")
            }

            val parsedResponse = parseResponse(tpeResponse)

            val responseCode = parsedResponse["AE"]

            // A missing AE field gives null and is reported as refused with "N/A".
            if (responseCode == "10") {
                logMessage("Transaction acceptée")

                return@withContext ConcertV3Result.Success(
                    responseData = parsedResponse,
                    logs = logMessages.toString(),
                    requesterTransRefNum = actionRequestData.referencePaiement
                )
            } else {
                return@withContext displayErrorLog("Transaction refusée (Code: ${responseCode ?: "N/A"})")
            }

        } catch (e: SocketTimeoutException) {
            displayErrorLog("Timeout lors de la communication avec le TPE: ${e.message}")
        } catch (e: Exception) {
            displayErrorLog("Erreur pendant la transaction TPE: ${e.javaClass.simpleName} - ${e.message}")
        } finally {
            // Closing here covers every return and exception after connect; a failing close is
            // only logged, so the result already chosen still stands.
            runCatching { sock?.close() }.onFailure { t ->
                Timber.e("Erreur lors de la fermeture du socket: ${t.message}")
            }
        }
    }

    /**
     * Example: "AE00210ZT123" gives AE="10" from its length prefix, then ZT="123" from its fixed
     * length. A repeated key keeps its last value, and a single trailing character is ignored.
     */
    private fun parseResponse(response: String): MutableMap<String, String> {
        val parsedData = mutableMapOf<String, String>()
        var currentResponse = response
        while (currentResponse.length >= 2) {
            val key = currentResponse.substring(0, 2)
            currentResponse = currentResponse.substring(2)

            // ZT and BA have fixed lengths; other keys carry a 3-digit length prefix
            val valueLength = when {
                key == "ZT" -> "003"
                key == "BA" -> "001"
                currentResponse.length >= 3 -> currentResponse.substring(0, 3).also { currentResponse = currentResponse.substring(3) }
                else -> null
            }

            if (valueLength == null) {
                logMessage("Erreur de formatage de la réponse (longueur invalide) près de la clé '$key'. Réponse restante: $currentResponse")
                // Parsing stops at the first malformed field, and the fields read so far are still
                // returned.
                break
            }

            val numericLength = valueLength.toIntOrNull()
            if (numericLength == null || currentResponse.length < numericLength) {
                logMessage("Erreur de formatage de la réponse (valeur invalide) pour la clé '$key'. Longueur attendue: $numericLength, Réponse restante: $currentResponse")
                break
            }

            val value = currentResponse.substring(0, numericLength)
            currentResponse = currentResponse.substring(numericLength)
            parsedData[key] = value
            logMessage("Réponse parsée: Clé='$key', Valeur='$value'")
        }
        return parsedData
    }

    private fun buildRequestMessage(
        montantFormatted: String,
        modeTransaction: String,
        deviseCode: String,
        actionRequestData: ActionRequestData
    ): String {
        val sb = StringBuilder()
        // Each field follows the parser's layout, for example CB008 followed by the eight-digit
        // amount.
        sb.append("CZ0040300")
        sb.append("CJ012998877665544")

        sb.append("CA002").append(tpeConfig.tid)
        sb.append("CB008").append(montantFormatted)
        sb.append("CD001").append(modeTransaction)
        sb.append("CE003").append(deviseCode)

        // The reference and BA are sent only when lid is empty; BA's one-character value "1"
        // matches the fixed length the parser uses for BA.
        if (tpeConfig.lid.isEmpty()) {
            sb.append("CF012").append(actionRequestData.referencePaiement)
            sb.append("BA1")
        }

        return sb.toString()
    }


    override suspend fun isSuccess(response: ConcertV3Result): Boolean {
        return response is ConcertV3Result.Success
    }

    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun processResponse(
        actionRequestData: ActionRequestData,
        response: ConcertV3Result
    ) {
        // Both outcomes disable interaction, but only a refusal offers the close button.
        if (isSuccess(response)) {
            logMessage("Transaction acceptée")
            displayTextState("Transaction acceptée", R.drawable.green)
            toggleInteraction(false)
        } else {
            displayTextState("Transaction refusée", R.drawable.red)
            toggleInteraction(false)
            showCloseButton()
        }

        // Save transaction log file
        val logContent = logMessages.toString()
        val referencePaiement = actionRequestData.referencePaiement

        try {
            // The success flag is passed along with the reference, so accepted and refused runs
            // can get different log files.
            val logFile = getLogFile(referencePaiement, isSuccess(response))
            logFile.writeText(logContent)

            // Save ticket if available
            if (response is ConcertV3Result.Success) {
                // The receipt comes from the AK field as Base64 text, is decoded as UTF-8 and is
                // saved beside the log under the same name with "_ticket.txt" in place of ".txt".
                response.responseData["AK"]?.let { ticketBase64 ->
                    // Decode Base64 ticket content
                    val decodedTicket = Base64.decode(ticketBase64).toString(Charsets.UTF_8)

                    val ticketFile = File(logFile.parentFile, logFile.name.replace(".txt", "_ticket.txt"))
                    ticketFile.writeText(decodedTicket)
                }
            }
            Timber.d("Transaction log file saved")
        } catch (e: Throwable) {
            Timber.e(e, "Error saving log file: ${e.message}")
        }
    }

    /**
     * Both logs and message receive the full log text, which ends with msg because logError runs
     * first.
     */
    private fun displayErrorLog(msg: String): ConcertV3Result.Error {
        logError(msg)
        return ConcertV3Result.Error(logs = logMessages.toString(), message = logMessages.toString())
    }
}
