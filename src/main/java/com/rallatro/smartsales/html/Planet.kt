/*
 * Runs a card-terminal transaction over a raw TCP socket. processRequest turns the action data
 * into an XML settlement request, sends it to the host and port from tpeConfig, and waits for the
 * terminal's XML reply. processResponse then judges that reply and drives the screen through the
 * constructor callbacks: startPlanetIntent fires once the socket is open, and the display,
 * interaction and close-button callbacks report progress and outcome. Each step is also added to
 * the inherited log buffer, which processResponse finally writes to a per-payment log file.
 */
package com.rallatro.smartsales.html

import com.rallatro.smartsales.R
import com.rallatro.smartsales.settings.TpeConfig

import java.net.Socket
import java.net.SocketTimeoutException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Planet(
    val tpeConfig: TpeConfig,
    val startPlanetIntent: () -> Unit,
    val toggleInteraction: (enabled: Boolean) -> Unit,
    val displayTextState: (String, Int) -> Unit,
    val showCloseButton: () -> Unit
) : ProcessTPE<String>() {

    private val timeZoneParis = TimeZone.getTimeZone("Europe/Paris")
    /**
     * Full timestamp for the TimeStamp element, fourteen digits in Paris time; a request sent at
     * 14:30:05 ends in 143005.
     */
    private val dateFormat: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
        timeZone = timeZoneParis
    }
    /**
     * Time of day only, used as SequenceNumber, so it repeats every day and two requests in the
     * same second share it.
     */
    private val formatSN: DateFormat = SimpleDateFormat("HHmmss", Locale.US).apply {
        timeZone = timeZoneParis
    }

    override val methodName = "planet"

    override suspend fun processRequest(actionRequestData: ActionRequestData) =
        withContext(Dispatchers.IO) {
            // Only cancel and confirm are handled; a refund or any other action returns "wrong
            // action" before any connection is attempted.
            val xmlData = when (actionRequestData.action) {
                CC_CANCEL -> buildCancelRequest(actionRequestData)
                CC_CONFIRM -> buildConfirmRequest(actionRequestData)
                else -> return@withContext "wrong action"
            }

            logMessage("Connexion avec le TPE ...")
            // Any failure while opening the socket, such as an unknown host or a refused
            // connection, is caught here and ends the request with "adresse ip invalide"; a null
            // port becomes 0. The 60-second soTimeout is set after the connect, so it bounds each
            // read in parseResponse, not the connect itself.
            val socket = runCatching {
                Socket(tpeConfig.host, tpeConfig.port ?: 0).apply {
                    soTimeout = 60 * 1000
                }
            }.onFailure {
                logError("Adresse IP du TPE invalide")
            }.getOrNull() ?: return@withContext "adresse ip invalide"

            startPlanetIntent()

            try {
                logMessage("Envoi de la demande au TPE ...")
                // String.toByteArray encodes as UTF-8, matching the encoding named in the XML
                // declaration.
                socket.getOutputStream().write(xmlData.toByteArray())
                displayTextState("Transaction en attente", R.drawable.grey)
                toggleInteraction(false)
                logMessage("Attente de la réponse du TPE ...")
                // A SocketTimeoutException from any read becomes "timeout"; other exceptions
                // propagate, and finally closes the socket in every case.
                parseResponse(socket).also { logMessage(it) }
            } catch (e: SocketTimeoutException) {
                "timeout"
            } finally {
                socket.close()
            }
        }

    /**
     * Any reply carrying a Result of A counts as accepted; "timeout", "connexion fermée" and
     * refusals do not.
     */
    override suspend fun isSuccess(response: String) = response.contains("<Result>A</Result>")

    override suspend fun processResponse(actionRequestData: ActionRequestData, response: String) {
        withContext(Dispatchers.Main) {
            val isSuccess = isSuccess(response)
            if (isSuccess) {
                logMessage("Transaction acceptée")
                displayTextState("Transaction acceptée", R.drawable.green)
                toggleInteraction(false)
            } else {
                logError("Transaction refusée")
                displayTextState(
                    if (response == "timeout") "Transaction refusée Timed Out" else "Transaction refusée",
                    R.drawable.red
                )
                toggleInteraction(false)
                showCloseButton()
            }
            // The buffer is read after the outcome messages are logged, so the file includes them;
            // runCatching discards any failure to create or write the file, including the name
            // check in getLogFile.
            val logText = logMessages.toString()
            runCatching {
                getLogFile(actionRequestData.referencePaiement, isSuccess)
                    .writeText(logText)
            }
        }
    }

    /**
     * Parse response from a socket and return result
     */
    private fun parseResponse(socket: Socket): String {
        var response: String
        // The outer loop throws away terminal status messages and keeps reading until a reply of
        // another type arrives.
        do {
            response = ""
            do {
                // Reads one byte at a time up to the closing tag, widening each byte to a char, so
                // multi-byte characters are not decoded as UTF-8.
                // A stream closed before the closing tag ends the read as "connexion fermée".
                response += socket.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: return "connexion fermée"
            } while (response.contains("</Response>").not())
        } while (response.contains("Type=\"EftTerminalStatus\""))

        return response
    }

    /**
     * trimIndent strips the common indentation and the blank first and last lines, so the XML
     * declaration is the first character sent. The amount is sent without sign, as Float text, so
     * -12.5 becomes 12.5 and 10 becomes 10.0.
     */
    private fun buildCancelRequest(actionRequestData: ActionRequestData) =
        """
                    <?xml version="1.0" encoding="UTF-8" ?>
                    <Request Type="EftSettlementEmv" SequenceNumber="${formatSN.format(Date())}" RequesterLocationId="${tpeConfig.lid}" RequesterTransRefNum="${actionRequestData.referencePaiement}" >
                        <EftSettlementType>Sale-Reversal</EftSettlementType>
                        <EmvTerminalId>${tpeConfig.tid}</EmvTerminalId>
                        <EmvScenarioId>DT</EmvScenarioId>
                        <Amount>${Math.abs(actionRequestData.priceFloat)}</Amount>
                        <Currency>${actionRequestData.currency}</Currency>
                        <TimeStamp>${dateFormat.format(Date())}</TimeStamp>
                    </Request>
                """.trimIndent()

    /**
     * Same as the cancel request except for the Sale-Terminal settlement type.
     */
    private fun buildConfirmRequest(actionRequestData: ActionRequestData) =
        """
                    <?xml version="1.0" encoding="UTF-8" ?>
                    <Request Type="EftSettlementEmv" SequenceNumber="${formatSN.format(Date())}" RequesterLocationId="${tpeConfig.lid}" RequesterTransRefNum="${actionRequestData.referencePaiement}" >
                        <EftSettlementType>Sale-Terminal</EftSettlementType>
                        <EmvTerminalId>${tpeConfig.tid}</EmvTerminalId>
                        <EmvScenarioId>DT</EmvScenarioId>
                        <Amount>${Math.abs(actionRequestData.priceFloat)}</Amount>
                        <Currency>${actionRequestData.currency}</Currency>
                        <TimeStamp>${dateFormat.format(Date())}</TimeStamp>
                    </Request>
                    """.trimIndent()
}
