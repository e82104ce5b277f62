// Stand-in for TapPay's tech.cherri.tpdirect.api.TPDSamsungPay; written from this app's callers,
// not from the library. BILLING: answers unpaid (see tech.cherri.tpdirect.TPDBilling): not ready,
// and every get-prime fails.
package tech.cherri.tpdirect.api

import android.content.Context
import tech.cherri.tpdirect.TPDBilling
import tech.cherri.tpdirect.callback.TPDGetPrimeFailureCallback
import tech.cherri.tpdirect.callback.TPDSamsungPayGetPrimeSuccessCallback
import tech.cherri.tpdirect.callback.TPDSamsungPayStatusListener
import tech.cherri.tpdirect.callback.dto.TPDMerchantReferenceInfoDto

class TPDSamsungPay(
    private val context: Context,
    private val merchantId: String,
    private val serviceId: String
) {
    /** Answers later on the main thread: ready only when paid. */
    fun isSamsungPayAvailable(listener: TPDSamsungPayStatusListener) {
        val paid = TPDBilling.paid
        TPDBilling.post {
            listener.onReadyToPayChecked(paid, if (paid) "" else TPDBilling.MSG_NOT_PAID)
        }
    }

    fun getPrime(
        itemTotalAmount: String,
        shippingPrice: String,
        tax: String,
        totalAmount: String,
        success: TPDSamsungPayGetPrimeSuccessCallback,
        failure: TPDGetPrimeFailureCallback
    ) {
        val paid = TPDBilling.paid
        TPDBilling.post {
            if (!paid) {
                failure.onFailure(TPDBilling.STATUS_NOT_PAID, TPDBilling.MSG_NOT_PAID)
            } else {
                success.onSuccess(TPDBilling.newPrime(), TPDBilling.walletCardInfo(), TPDMerchantReferenceInfoDto(), "")
            }
        }
    }
}
