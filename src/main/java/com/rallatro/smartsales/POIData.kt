/*
 * Holds an optional TransactionIDData under "POITransactionID"; its null default lets decoding
 * succeed when that field is absent.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class POIData(
    @SerialName("POITransactionID")
    val poiTransactionID: TransactionIDData? = null
)
