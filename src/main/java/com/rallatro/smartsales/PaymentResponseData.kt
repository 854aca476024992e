/*
 * Decodable payment response in which only Response is required.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentResponseData(
    @SerialName("Response")
    val response: ResponseDetails,

    @SerialName("POIData")
    val poiData: POIData? = null,

    @SerialName("PaymentReceipt")
    val paymentReceipt: List<PaymentReceipt> = emptyList()
)
