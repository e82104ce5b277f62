// Stand-in for Google Pay's com.google.android.gms.wallet.PaymentData; written from this app's
// callers, not from the library.
package com.google.android.gms.wallet

import android.content.Intent

/** The payment the Google Pay sheet hands back in its result Intent (as JSON under EXTRA_KEY). */
class PaymentData private constructor(private val json: String) {

    fun toJson(): String = json

    companion object {
        const val EXTRA_KEY = "com.google.android.gms.wallet.PaymentData"

        /** Null when the Intent carries no payment data. */
        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? =
            intent.getStringExtra(EXTRA_KEY)?.let { PaymentData(it) }
    }
}
