package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a message with any subset of these three keys still decodes.
 */
@Serializable
data class SaleToPOIResponse(
    @SerialName("MessageHeader")
    val messageHeader: MessageHeader? = null, // Make nullable if it might be absent
    @SerialName("PaymentResponse") // Use SerialName if field name differs in JSON
    val paymentResponse: PaymentResponseData? = null, // Make nullable
    @SerialName("ReversalResponse") // Use SerialName if field name differs in JSON
    val reversalResponse: ReversalResponse? = null // Make nullable
)
