// Stand-in for Google Pay's com.google.android.gms.wallet.TransactionInfo; written from this app's
// callers, not from the library.
package com.google.android.gms.wallet

/** What a payment is for: its total price, whether that total is final, and the currency. */
class TransactionInfo private constructor(
    val totalPriceStatus: Int,
    val totalPrice: String?,
    val currencyCode: String?
) {
    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    class Builder internal constructor() {
        private var totalPriceStatus = 0
        private var totalPrice: String? = null
        private var currencyCode: String? = null

        fun setTotalPriceStatus(status: Int): Builder = apply { totalPriceStatus = status }

        fun setTotalPrice(price: String): Builder = apply { totalPrice = price }

        fun setCurrencyCode(code: String): Builder = apply { currencyCode = code }

        fun build(): TransactionInfo = TransactionInfo(totalPriceStatus, totalPrice, currencyCode)
    }
}
