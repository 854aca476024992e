/*
 * Checks TransactionDataLookup.find, which pulls an action and its colon-separated fields out of
 * an HTML comment of the form <!--[action fields]-->. A confirm or refund gets a freshly generated
 * twelve-digit reference, ignoring any given one. A cancel keeps the reference written in its
 * page. A missing last field leaves idReglement empty.
 */
package com.rallatro.smartsales.html

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TransactionDataLookupTest {
    private val freshReference = Regex("""\d{12}""")

    @Test
    fun parsesTheThreeActions() {
        val confirm = TransactionDataLookup.find("<!--[cc-confirm 1250:EUR:12.50:1:IGNORED:ID1]-->")!!
        assertEquals(listOf("cc-confirm", 1250, 12.5f, "EUR", 1, "ID1"),
            listOf(confirm.action, confirm.priceCents, confirm.priceFloat, confirm.currency, confirm.modeReg, confirm.idReglement))
        assertTrue(confirm.referencePaiement.matches(freshReference))

        val cancel = TransactionDataLookup.find("x<!--[cc-cancel 500:GBP:5.00:2:REF42:77]-->y")!!
        // The comment may sit inside other text; field order is cents, currency, price, modeReg,
        // reference, id.
        assertEquals(ActionRequestData("cc-cancel", "REF42", 500, 5.0f, "GBP", 2, "77"), cancel)

        val refund = TransactionDataLookup.find("<!--[cc-refund -300:EUR:-3.00:1]-->")!!
        assertEquals(listOf("cc-refund", -300, 1, ""), listOf(refund.action, refund.priceCents, refund.modeReg, refund.idReglement))
        assertTrue(refund.referencePaiement.matches(freshReference))
    }

    @Test
    fun confirmWinsOverAnEarlierCancelAndAPageWithoutCommentGivesNothing() {
        // cc-confirm is chosen even though cc-cancel comes first, and a comment without the
        // bracketed form yields null.
        val html = "<!--[cc-cancel 1:EUR:0.01:2:R:1]--><!--[cc-confirm 2:EUR:0.02:1]-->"
        assertEquals("cc-confirm", TransactionDataLookup.find(html)!!.action)
        assertNull(TransactionDataLookup.find("<html><!-- nothing --></html>"))
    }
}
