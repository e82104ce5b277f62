// Stand-in for TapPay's tech.cherri.tpdirect.callback.TPDGooglePayGetPrimeSuccessCallback; written
// from this app's callers, not from the library.
package tech.cherri.tpdirect.callback

import tech.cherri.tpdirect.callback.dto.TPDCardInfoDto
import tech.cherri.tpdirect.callback.dto.TPDMerchantReferenceInfoDto

fun interface TPDGooglePayGetPrimeSuccessCallback {
    fun onSuccess(prime: String, cardInfo: TPDCardInfoDto, merchantReferenceInfo: TPDMerchantReferenceInfoDto)
}
