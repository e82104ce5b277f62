package com.lanrivio.memberapp.features.order

import android.os.Bundle

// Puts the clicked item's index into the arguments bundle
internal class CartItemIndexBundleLambda(private val index: Int) : (Bundle) -> Unit {
    override fun invoke(bundle: Bundle) {
        // This key must match the one the receiving screen reads.
        bundle.putInt("key_index_in_product", index)
    }
}
