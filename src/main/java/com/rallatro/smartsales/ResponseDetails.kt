/*
 * Holds the result, error condition and extra text of a response.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result has no default, so decoding fails when its key is absent, while the other two fields fall
 * back to null.
 */
@Serializable
data class ResponseDetails(
    @SerialName("AdditionalResponse")
    val additionalResponse: String? = null,

    @SerialName("ErrorCondition")
    val errorCondition: String? = null,

    @SerialName("Result")
    val result: String
)
