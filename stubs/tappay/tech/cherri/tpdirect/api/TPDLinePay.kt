// Stand-in for TapPay's tech.cherri.tpdirect.api.TPDLinePay; written from this app's callers, not
// from the library. BILLING: answers unpaid (see tech.cherri.tpdirect.TPDBilling): not available,
// every get-prime fails and no result parses.
package tech.cherri.tpdirect.api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import tech.cherri.tpdirect.TPDBilling
import tech.cherri.tpdirect.callback.TPDGetPrimeFailureCallback
import tech.cherri.tpdirect.callback.TPDLinePayGetPrimeSuccessCallback
import tech.cherri.tpdirect.callback.TPDLinePayResultListener

/** LINE Pay; callbackUrl is where LINE Pay returns to (the app's scheme). */
class TPDLinePay(private val context: Context, private val callbackUrl: String) {

    fun getPrime(success: TPDLinePayGetPrimeSuccessCallback, failure: TPDGetPrimeFailureCallback) {
        val paid = TPDBilling.paid
        TPDBilling.post {
            if (!paid) failure.onFailure(TPDBilling.STATUS_NOT_PAID, TPDBilling.MSG_NOT_PAID)
            else success.onSuccess(TPDBilling.newPrime())
        }
    }

    /** Opens the payment URL (LINE Pay app or browser). */
    fun redirectWithUrl(paymentUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * Reads LINE Pay's return URI (query: status, rec_trade_id, order_number). While unpaid, or
     * for a URI without a numeric status, onParseFail.
     */
    fun parseToLinePayResult(context: Context, uri: Uri?, listener: TPDLinePayResultListener) {
        if (!TPDBilling.paid) {
            listener.onParseFail(TPDBilling.STATUS_NOT_PAID, TPDBilling.MSG_NOT_PAID)
            return
        }
        val status = uri?.getQueryParameter("status")?.toIntOrNull()
        if (uri == null || status == null) {
            listener.onParseFail(STATUS_PARSE_FAIL, "No LINE Pay result in $uri")
            return
        }
        listener.onParseSuccess(
            TPDLinePayResult(
                status,
                uri.getQueryParameter("rec_trade_id") ?: "",
                uri.getQueryParameter("order_number") ?: ""
            )
        )
    }

    companion object {
        const val STATUS_PARSE_FAIL = 10004

        /** Ready only when paid. */
        @JvmStatic
        fun isLinePayAvailable(context: Context): Boolean = TPDBilling.paid
    }
}
