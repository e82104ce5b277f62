// Stand-in for TapPay's tech.cherri.tpdirect.callback.TPDGetPrimeFailureCallback; written from this
// app's callers, not from the library.
package tech.cherri.tpdirect.callback

fun interface TPDGetPrimeFailureCallback {
    fun onFailure(status: Int, msg: String)
}
