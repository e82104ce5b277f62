// Stand-in for TapPay's Samsung Pay readiness callback (tech.cherri.tpdirect.callback); written for
// this app's PayHelper, not from the library.
package tech.cherri.tpdirect.callback

fun interface TPDSamsungPayStatusListener {
    fun onReadyToPayChecked(isReadyToPay: Boolean, msg: String)
}
