// Stand-in for TapPay's tech.cherri.tpdirect.callback.TPDLinePayResultListener; written from this
// app's callers, not from the library.
package tech.cherri.tpdirect.callback

import tech.cherri.tpdirect.api.TPDLinePayResult

interface TPDLinePayResultListener {
    fun onParseSuccess(linePayResult: TPDLinePayResult?)
    fun onParseFail(errorCode: Int, errorMsg: String?)
}
