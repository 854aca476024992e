/*
 * Shared base for terminal payment processors: a subclass supplies methodName and the three
 * abstract steps, where processRequest yields a result of type T that isSuccess and
 * processResponse then take. logMessage and logError echo to Timber and accumulate in logMessages,
 * which a subclass can write out through getLogFile. The mode and currency helpers translate
 * action data into codes.
 */
package com.rallatro.smartsales.html

import android.os.Environment

import java.io.File

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import timber.log.Timber

abstract class ProcessTPE<T> {

    abstract val methodName: String
    /**
     * Grows for the life of the instance; nothing in this class clears it.
     */
    val logMessages = StringBuilder()

    fun logMessage(msg: String) {
        Timber.d(msg)
        logMessages.append(msg).append("\n")
    }

    fun logError(msg: String) {
        Timber.e("*** ERROR: $msg")
        logMessages.append("*** ERROR: ").append(msg).append("\n")
    }

    fun getModeTransaction(actionRequestData: ActionRequestData) =
        with(actionRequestData) {
            when (action) {
                // The sign of priceCents picks the mode: a confirm of 500 gives debit "0" and a
                // confirm of -500 gives credit "1". Refund reverses this, and zero counts as
                // positive.
                CC_CONFIRM -> if (priceCents >= 0) MODE_DEBIT else MODE_CREDIT
                CC_CANCEL -> MODE_CANCEL
                CC_REFUND -> if (priceCents >= 0) MODE_CREDIT else MODE_DEBIT
                else -> null
            }
        }

    /**
     * Maps to ISO 4217 numeric codes after uppercasing, so "gbp" gives 826; any other currency
     * falls back to the euro code.
     */
    fun getDeviseCode(actionRequestData: ActionRequestData) =
        when (actionRequestData.currency.uppercase()) {
            "EUR" -> "978"
            "GBP" -> "826"
            else -> "978"
        }

    /**
     * Builds Downloads/logs_<methodName>/year/month/day/<reference>_OK.txt or _KO.txt, dated in
     * the device's time zone, with month and day padded to two digits (3 becomes 03).
     */
    fun getLogFile(referencePaiement: String, isSuccess: Boolean): File {
        val base = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "logs_${methodName}")

        val time: LocalDateTime = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val year = time.year.toString()
        val month = time.monthNumber.toString().padStart(2, '0')
        val day = time.dayOfMonth.toString().padStart(2, '0')
        val fileName = "${referencePaiement}${if (isSuccess) "_OK" else "_KO"}.txt"

        val pathLog = "${year}/${month}/${day}"
        val fullDirPath = File(base, pathLog).also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }

        val logFile = File(fullDirPath, fileName)
        // A reference containing a path separator or ".." would place the file outside the dated
        // folder; this canonical-parent check then throws IllegalArgumentException.
        require(logFile.canonicalFile.parentFile == fullDirPath.canonicalFile) {
            "Invalid log file name: $fileName"
        }
        return logFile
    }

    /**
     * Process request data
     *
     * @param actionRequestData model containing all data related to request
     * @return value of response based on type set by child class
     */
    abstract suspend fun processRequest(actionRequestData: ActionRequestData): T

    /**
     * @param response value returned from [processRequest] function
     * @return true if transaction is success, false otherwise
     */
    abstract suspend fun isSuccess(response: T): Boolean

    /**
     * Handle the transaction response
     *
     * @param actionRequestData model containing all data related to request
     * @param response value returned from [processRequest] function
     */
    abstract suspend fun processResponse(actionRequestData: ActionRequestData, response: T)

    companion object {
        const val CC_CONFIRM = "cc-confirm"
        const val CC_CANCEL = "cc-cancel"
        const val CC_REFUND = "cc-refund"
        const val MODE_DEBIT = "0"
        const val MODE_CREDIT = "1"
        const val MODE_CANCEL = "2"
    }
}
