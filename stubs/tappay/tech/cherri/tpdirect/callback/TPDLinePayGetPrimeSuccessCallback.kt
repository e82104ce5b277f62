// Stand-in for TapPay's tech.cherri.tpdirect.callback.TPDLinePayGetPrimeSuccessCallback; written
// from this app's callers, not from the library.
package tech.cherri.tpdirect.callback

fun interface TPDLinePayGetPrimeSuccessCallback {
    fun onSuccess(prime: String)
}
