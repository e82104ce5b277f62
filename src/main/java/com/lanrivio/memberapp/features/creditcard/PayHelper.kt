package com.lanrivio.memberapp.features.creditcard

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import com.lanrivio.memberapp.api.AddCard
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import tech.cherri.tpdirect.api.TPDCard
import tech.cherri.tpdirect.api.TPDForm
import tech.cherri.tpdirect.api.TPDGooglePay
import tech.cherri.tpdirect.api.TPDLinePay
import tech.cherri.tpdirect.api.TPDSamsungPay
import tech.cherri.tpdirect.api.TPDSetup

/**
 * Payments through TapPay: the wallets this device offers, and adding a credit card (a TapPay
 * prime for the card form, handed to the member server with the AddCard api).
 */
class PayHelper private constructor(private val app: Application) {

    companion object {
        /** Form field status of an invalid value. */
        private const val STATUS_ERROR = 2

        /** AddCard results for a member who has the most cards allowed, and for a card already added. */
        const val RESULT_MAX_CARD = "0601"
        const val RESULT_REPEATED_CARD = "0602"

        private var instance: PayHelper? = null

        @JvmStatic
        fun getInstance(app: Application): PayHelper =
            instance ?: PayHelper(app).also { instance = it }
    }

    /** The TapPay environment the primes come from; sent with the prime log. */
    val tpdSetupType: String get() = TPDSetup.getInstance(app).serverType.name

    /** Each is null while that wallet isn't ready on this device. */
    var googlePay: TPDGooglePay? = null
        private set
    var samsungPay: TPDSamsungPay? = null
        private set
    var linePay: TPDLinePay? = null
        private set

    fun initThirdPartyPay(
        activity: Activity,
        samsungMerchantId: String,
        samsungServiceId: String,
        linePayScheme: String,
        onReady: (isGooglePayOk: Boolean, isSamsungPayOk: Boolean, isLinePayOk: Boolean) -> Unit
    ) {
        val google = TPDGooglePay(activity)
        val samsung = TPDSamsungPay(activity, samsungMerchantId, samsungServiceId)
        google.isGooglePayAvailable { isGoogleReady, _ ->
            samsung.isSamsungPayAvailable { isSamsungReady, _ ->
                googlePay = google.takeIf { isGoogleReady }
                samsungPay = samsung.takeIf { isSamsungReady }
                linePay = TPDLinePay(activity, linePayScheme)
                    .takeIf { TPDLinePay.isLinePayAvailable(activity) }
                onReady(googlePay != null, samsungPay != null, linePay != null)
            }
        }
    }

    fun getCreditCardAddFlow(form: TPDForm?) = CreditCardAddFlow(form)

    class ValidationResult(
        val isCardNumberValid: Boolean,
        val isExpiryDateValid: Boolean,
        val isCCVValid: Boolean
    )

    /**
     * Validates the form, gets a prime for it and adds the card; each step reports through its
     * listener on the main thread, and onFinish ends every run.
     */
    class CreditCardAddFlow(private val form: TPDForm?) {
        private var onStart: () -> Unit = {}
        private var onValidateSuccess: () -> Unit = {}
        private var onValidateFailure: (ValidationResult) -> Unit = {}
        private var onGetPrimeFailure: (Int, String) -> Unit = { _, _ -> }
        private var onAddCardSuccess: (String) -> Unit = {}
        private var onAddCardFailure: (Boolean, Boolean, String) -> Unit = { _, _, _ -> }
        private var onFinish: () -> Unit = {}

        fun onStart(listener: () -> Unit) = apply { onStart = listener }
        fun onValidateSuccess(listener: () -> Unit) = apply { onValidateSuccess = listener }
        fun onValidateFailure(listener: (ValidationResult) -> Unit) = apply { onValidateFailure = listener }
        fun onGetPrimeFailure(listener: (Int, String) -> Unit) = apply { onGetPrimeFailure = listener }

        /** Called with the 3-D secure URL to verify the card at, or an empty one when it's added. */
        fun onAddCardSuccess(listener: (String) -> Unit) = apply { onAddCardSuccess = listener }
        fun onAddCardFailure(listener: (isMaxCard: Boolean, isRepeatedCard: Boolean, msg: String) -> Unit) =
            apply { onAddCardFailure = listener }
        fun onFinish(listener: () -> Unit) = apply { onFinish = listener }

        private val main = Handler(Looper.getMainLooper())

        fun run() {
            onStart()
            val form = form ?: return onFinish()
            val status = form.status
            val result = ValidationResult(
                status.cardNumberStatus != STATUS_ERROR,
                status.expirationDateStatus != STATUS_ERROR,
                status.ccvStatus != STATUS_ERROR
            )
            if (!status.isCanGetPrime) {
                onValidateFailure(result)
                return onFinish()
            }
            onValidateSuccess()
            TPDCard.setup(form)
                .onSuccessCallback(TPDCard.OnSuccessCallback { prime, _, cardIdentifier, _ ->
                    main.post { addCard(prime, cardIdentifier) }
                })
                .onFailureCallback(TPDCard.OnFailureCallback { status, msg ->
                    main.post {
                        onGetPrimeFailure(status, msg)
                        onFinish()
                    }
                })
                .getPrime()
        }

        private fun addCard(prime: String, cardIdentifier: String) {
            ApiCaller(AddCard())
                .setRequest(AddCard.Request(prime, cardIdentifier))
                .dispatch(object : ApiCaller.Callback<AddCard.Response> {
                    override fun isSuccessful(response: AddCard.Response) {
                        onAddCardSuccess(response.data.paymentUrl)
                        onFinish()
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                        onAddCardFailure(
                            response.result == RESULT_MAX_CARD,
                            response.result == RESULT_REPEATED_CARD,
                            response.message
                        )
                        onFinish()
                    }

                    override fun isNull() {
                        onAddCardFailure(false, false, "")
                        onFinish()
                    }

                    override fun isNetworkError() {
                        onAddCardFailure(false, false, "")
                        onFinish()
                    }
                })
                .work()
        }
    }
}
