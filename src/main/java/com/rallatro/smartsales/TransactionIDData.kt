/*
 * Serializable pair of TransactionID and TimeStamp strings; both keys are required during
 * decoding.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionIDData(
    @SerialName("TransactionID")
    val transactionID: String,
    @SerialName("TimeStamp")
    val timeStamp: String
)
