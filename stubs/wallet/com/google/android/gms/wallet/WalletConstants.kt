// Stand-in for Google Pay's com.google.android.gms.wallet.WalletConstants; written from this app's
// callers, not from the library.
package com.google.android.gms.wallet

object WalletConstants {
    const val TOTAL_PRICE_STATUS_NOT_CURRENTLY_KNOWN = 1
    const val TOTAL_PRICE_STATUS_ESTIMATED = 2
    const val TOTAL_PRICE_STATUS_FINAL = 3
}
