/*
 * Describes a message header whose properties are read from and written to capitalized serial keys
 * through kotlinx.serialization.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing key decodes without error.
 */
@Serializable
data class MessageHeader(
    @SerialName("ProtocolVersion") val protocolVersion: String? = null,
    @SerialName("MessageClass") val messageClass: String? = null,
    @SerialName("MessageCategory") val messageCategory: String? = null,
    @SerialName("MessageType") val messageType: String? = null,
    @SerialName("ServiceID") val serviceID: String? = null,
    @SerialName("SaleID") val saleID: String? = null,
    @SerialName("POIID") val poiID: String? = null,
)
