/*
 * Serializable wrapper whose single field reads and writes the JSON key "SaleToPOIResponse".
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdyenResponse(
    @SerialName("SaleToPOIResponse") val saleToPOIResponse: SaleToPOIResponse,
)
