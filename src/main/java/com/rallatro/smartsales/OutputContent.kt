/*
 * Wraps output text entries under the key OutputText; with no default, decoding requires that key.
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OutputContent(
    @SerialName("OutputText")  val outputText: List<OutputText>
)
