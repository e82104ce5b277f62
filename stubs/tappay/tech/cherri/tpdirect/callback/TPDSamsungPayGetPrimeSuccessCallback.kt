// Stand-in for TapPay's tech.cherri.tpdirect.callback.TPDSamsungPayGetPrimeSuccessCallback; written
// from this app's callers, not from the library.
package tech.cherri.tpdirect.callback

import tech.cherri.tpdirect.callback.dto.TPDCardInfoDto
import tech.cherri.tpdirect.callback.dto.TPDMerchantReferenceInfoDto

fun interface TPDSamsungPayGetPrimeSuccessCallback {
    fun onSuccess(
        prime: String,
        cardInfo: TPDCardInfoDto,
        merchantReferenceInfo: TPDMerchantReferenceInfoDto,
        cardIdentifier: String
    )
}
