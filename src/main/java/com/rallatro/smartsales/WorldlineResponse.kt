/*
 * Serializable payment result holding an optional result code and payment reference, each null
 * when absent.
 */
package com.rallatro.smartsales

import kotlinx.serialization.Serializable

@Serializable
data class WorldlineResponse(
    val result: String? = null,
    val paymentSolutionReference: String? = null,
) {
    companion object {
        /**
         * A null result matches neither of these two constants.
         */
        const val RESULT_SUCCESS = "WPI_RESULT_SUCCESS"
        const val RESULT_FAILURE = "WPI_RESULT_FAILURE"
    }
}
