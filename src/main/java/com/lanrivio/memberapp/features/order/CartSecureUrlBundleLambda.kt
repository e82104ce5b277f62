package com.lanrivio.memberapp.features.order

import android.os.Bundle

// Puts the payment URL into the arguments bundle
internal class CartSecureUrlBundleLambda(private val paymentUrl: String) : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        // This key must match the one the receiving screen reads.
        bundle.putString("key_secure_url", paymentUrl)
    }
}
