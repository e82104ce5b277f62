// Stand-in for TapPay's tech.cherri.tpdirect.api.TPDLinePayResult; written from this app's
// callers, not from the library.
package tech.cherri.tpdirect.api

/** LINE Pay's answer as read from the return URI: status 0 is paid. */
class TPDLinePayResult internal constructor(
    val status: Int,
    val recTradeId: String,
    val orderNumber: String
)
