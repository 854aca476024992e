/*
 * Serializable wrapper mapping a required JSON Response key to ResponseDetails.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReversalResponse(
    @SerialName("Response")
    val response: ResponseDetails
)
