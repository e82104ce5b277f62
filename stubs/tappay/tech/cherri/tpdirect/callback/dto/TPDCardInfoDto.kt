// Stand-in for TapPay's tech.cherri.tpdirect.callback.dto.TPDCardInfoDto; written from this app's
// callers, not from the library.
package tech.cherri.tpdirect.callback.dto

/** What is known of a card: cardType is a CardTypeMapper type code, funding 0 credit. */
data class TPDCardInfoDto(
    val bincode: String,
    val lastFour: String,
    val issuer: String,
    val funding: Int,
    val cardType: Int,
    val level: String,
    val country: String,
    val countryCode: String
)
