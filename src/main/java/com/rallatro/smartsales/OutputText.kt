/*
 * Holds one string, serialized under the field name "Text".
 */
package com.rallatro.smartsales

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OutputText(
    @SerialName("Text")
    val text: String
)
