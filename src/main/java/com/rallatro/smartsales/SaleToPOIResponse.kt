/*
 * Serializable envelope with optional header, payment and reversal parts; each becomes null when
 * its JSON key is absent.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaleToPOIResponse(
    @SerialName("MessageHeader")
    val messageHeader: MessageHeader? = null,
    @SerialName("PaymentResponse")
    val paymentResponse: PaymentResponseData? = null,
    @SerialName("ReversalResponse")
    val reversalResponse: ReversalResponse? = null
)
