/*
 * Extracts a payment instruction embedded as an HTML comment and turns its colon-separated fields
 * into ActionRequestData: findTransactionData locates the comment, and find splits and converts
 * its fields.
 */
package com.rallatro.smartsales.html

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Find and retrieve the transaction data from an HTML page
 * The data is stored in a comment in the following format :
 *   <!--[action priceCents:currency:priceFloat:typeOp:referencePaiement:idTransaction]-->
 * For cc-confirm and cc-refund, the reference paiement is generated from the current date.
 */
data object TransactionDataLookup {

    private const val CC_CONFIRM = "cc-confirm"
    private const val CC_CANCEL = "cc-cancel"
    private const val CC_REFUND = "cc-refund"

    private val actionList = listOf(CC_CONFIRM, CC_CANCEL, CC_REFUND)
    private val formatRefPaiement: DateFormat = SimpleDateFormat("yyMMddHHmmss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("Europe/Paris")
    }

    fun find(html: String): ActionRequestData? {
        val (action, transactionData) = findTransactionData(html) ?: return null

        // Fields by index are 0 priceCents, 1 currency, 2 priceFloat, 3 typeOp, 4 reference and 5
        // transaction id; extra fields are ignored. Fewer than four fields, or a non-numeric
        // number field, throws. For "1250:EUR:12.5:1:R1:42" under cc-cancel, the reference is R1.
        val dataList = transactionData.split(":")

        val referencePaiement = if (action == CC_CONFIRM) {
            formatRefPaiement.format(Date())
        } else if (action == CC_REFUND) {
            formatRefPaiement.format(Date())
        } else {
            dataList.getOrNull(4).orEmpty()
        }
        val priceCents = dataList[0].toInt()
        val priceFloat = dataList[2].toFloat()
        val currency = dataList[1]
        val typeOp = dataList[3].toInt()
        val idTransaction = dataList.getOrNull(5).orEmpty()
        return ActionRequestData(
            action,
            referencePaiement,
            priceCents,
            priceFloat,
            currency,
            typeOp,
            idTransaction
        )
    }

    private fun findTransactionData(html: String): Pair<String, String>? {
        // Actions are tried in list order and the first that matches wins, so a page holding both
        // a cancel and a confirm comment yields the confirm; the lazy group stops at the first
        // ]-->.
        for (action in actionList) {
            val regex = Regex("<!--\\[$action (.*?)]-->")
            return regex.find(html)?.let {
                action to it.groupValues[1]
            } ?: continue
        }
        return null
    }
}
