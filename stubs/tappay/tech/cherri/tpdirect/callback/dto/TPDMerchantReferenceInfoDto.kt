// Stand-in for TapPay's tech.cherri.tpdirect.callback.dto.TPDMerchantReferenceInfoDto; written from
// this app's callers, not from the library.
package tech.cherri.tpdirect.callback.dto

/** The merchant's reference codes for a card (none in the stand-in). */
data class TPDMerchantReferenceInfoDto(val affiliateCodes: List<String> = emptyList())
