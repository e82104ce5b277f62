// Stand-in for TapPay's tech.cherri.tpdirect.api.TPDGooglePay; written from this app's callers,
// not from the library. BILLING: answers unpaid (see tech.cherri.tpdirect.TPDBilling): not ready,
// and every get-prime fails.
package tech.cherri.tpdirect.api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.TransactionInfo
import tech.cherri.tpdirect.TPDBilling
import tech.cherri.tpdirect.callback.TPDGetPrimeFailureCallback
import tech.cherri.tpdirect.callback.TPDGooglePayGetPrimeSuccessCallback
import tech.cherri.tpdirect.callback.TPDGooglePayListener
import tech.cherri.tpdirect.callback.dto.TPDMerchantReferenceInfoDto

class TPDGooglePay(private val activity: Activity) {

    /** Answers later on the main thread: ready only when paid. */
    fun isGooglePayAvailable(listener: TPDGooglePayListener) {
        val paid = TPDBilling.paid
        TPDBilling.post {
            listener.onReadyToPayChecked(paid, if (paid) "" else TPDBilling.MSG_NOT_PAID)
        }
    }

    /**
     * Opens the Google Pay sheet for the activity's result under requestCode (its result Intent
     * carries PaymentData). While unpaid there is no sheet and nothing is opened.
     */
    fun requestPayment(transactionInfo: TransactionInfo, requestCode: Int) {
        if (!TPDBilling.paid) return
        val intent = Intent(ACTION_PAYMENT)
            .putExtra("totalPrice", transactionInfo.totalPrice)
            .putExtra("currencyCode", transactionInfo.currencyCode)
            .putExtra("totalPriceStatus", transactionInfo.totalPriceStatus)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
        }
    }

    fun getPrime(
        paymentData: PaymentData?,
        success: TPDGooglePayGetPrimeSuccessCallback,
        failure: TPDGetPrimeFailureCallback
    ) {
        val paid = TPDBilling.paid
        TPDBilling.post {
            when {
                !paid -> failure.onFailure(TPDBilling.STATUS_NOT_PAID, TPDBilling.MSG_NOT_PAID)
                paymentData == null -> failure.onFailure(TPDBilling.STATUS_NO_PAYMENT_DATA, TPDBilling.MSG_NO_PAYMENT_DATA)
                else -> success.onSuccess(TPDBilling.newPrime(), TPDBilling.walletCardInfo(), TPDMerchantReferenceInfoDto())
            }
        }
    }

    companion object {
        const val ACTION_PAYMENT = "com.google.android.gms.wallet.ACTION_LOAD_PAYMENT_DATA"
    }
}
