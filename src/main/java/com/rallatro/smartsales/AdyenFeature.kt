package com.rallatro.smartsales

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.rallatro.smartsales.html.AdyenTerminal

internal object AdyenFeature {
    // Adyen is not part of this build variant, so a no-op terminal is handed out.
    fun createTerminal(
        context: Context,
        lid: String,
        resultLauncher: ActivityResultLauncher<Intent>?,
    ): AdyenTerminal = DisabledAdyenTerminal

    /**
     * Nothing to prepare here.
     */
    suspend fun warmUp() {
    }

    /**
     * Always null in this variant, so no payment-result launcher is registered with the activity.
     */
    fun registerForPaymentResult(activity: MainActivity): ActivityResultLauncher<Intent>? = null
}
