/*
 * Stateless singleton that stands in for a payment terminal, so callers of AdyenTerminal keep
 * working while no payment request is ever carried out.
 */
package com.rallatro.smartsales

import com.rallatro.smartsales.html.ActionRequestData
import com.rallatro.smartsales.html.AdyenTerminal
import timber.log.Timber

internal object DisabledAdyenTerminal : AdyenTerminal {
    /**
     * Any request is dropped with only a warning logged.
     */
    override suspend fun processRequest(actionRequestData: ActionRequestData) {
        logError("Adyen is disabled in this build variant")
    }

    /**
     * The success flag and both receipts are discarded, so nothing is recorded.
     */
    override fun saveLog(
        actionRequestData: ActionRequestData,
        isSuccess: Boolean,
        cashierReceipt: String?,
        customerReceipt: String?,
    ) {
    }

    override fun logMessage(msg: String) {
        Timber.d(msg)
    }

    /**
     * Errors go to Timber at warning level, not error level.
     */
    override fun logError(msg: String) {
        Timber.w(msg)
    }
}
