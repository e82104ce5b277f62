// Stand-in for TapPay's tech.cherri.tpdirect.api.TPDCard; written from this app's callers, not
// from the library. BILLING: answers unpaid (see tech.cherri.tpdirect.TPDBilling).
package tech.cherri.tpdirect.api

import tech.cherri.tpdirect.TPDBilling
import tech.cherri.tpdirect.callback.dto.TPDCardInfoDto
import tech.cherri.tpdirect.callback.dto.TPDMerchantReferenceInfoDto

/**
 * TPDCard.setup(form).onSuccessCallback(..).onFailureCallback(..).getPrime(). The answer comes
 * later on the main thread: while unpaid always a failure (TPDBilling.STATUS_NOT_PAID); when paid,
 * a failure for a form that cannot get a prime, else a new random prime with the card's info.
 */
class TPDCard private constructor(private val form: TPDForm) {

    enum class CardType { Unknown, Visa, MasterCard, JCB, AmericanExpress, UnionPay }

    fun interface OnSuccessCallback {
        fun onSuccess(
            prime: String,
            cardInfo: TPDCardInfoDto,
            cardIdentifier: String,
            merchantReferenceInfo: TPDMerchantReferenceInfoDto
        )
    }

    fun interface OnFailureCallback {
        fun onFailure(status: Int, reportMsg: String)
    }

    private var successCallback: OnSuccessCallback? = null
    private var failureCallback: OnFailureCallback? = null

    fun onSuccessCallback(callback: OnSuccessCallback): TPDCard = apply { successCallback = callback }

    fun onFailureCallback(callback: OnFailureCallback): TPDCard = apply { failureCallback = callback }

    fun getPrime() {
        val paid = TPDBilling.paid
        val canGetPrime = form.status.isCanGetPrime
        val number = form.cardNumber
        val success = successCallback
        val failure = failureCallback
        TPDBilling.post {
            when {
                !paid -> failure?.onFailure(TPDBilling.STATUS_NOT_PAID, TPDBilling.MSG_NOT_PAID)
                !canGetPrime -> failure?.onFailure(TPDBilling.STATUS_INVALID_CARD, TPDBilling.MSG_INVALID_CARD)
                else -> success?.onSuccess(
                    TPDBilling.newPrime(),
                    TPDBilling.cardInfo(number),
                    TPDBilling.cardIdentifier(number),
                    TPDMerchantReferenceInfoDto()
                )
            }
        }
    }

    companion object {
        @JvmStatic
        fun setup(form: TPDForm): TPDCard = TPDCard(form)
    }
}
