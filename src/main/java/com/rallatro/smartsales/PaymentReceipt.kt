/*
 * Pairs a document qualifier string with one OutputContent, serialized as "DocumentQualifier" and
 * "OutputContent"; neither has a default, so decoding requires both.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentReceipt(
    @SerialName("DocumentQualifier")
    val documentQualifier: String,

    @SerialName("OutputContent")
    val outputContent: OutputContent // Direct object, not array
)
