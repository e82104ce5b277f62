// Part of the TapPay stand-in (tech.cherri.tpdirect); not a library class. Written for this app,
// not from the library.
//
// BILLING: the stand-in answers UNPAID. Every get-prime fails, the wallets (Google Pay, Samsung
// Pay, LINE Pay) report not ready and LINE Pay results do not parse, unless `paid` is true. `paid`
// defaults to false and ONLY test code may set it; no setting, property, date or other input turns
// it on.
package tech.cherri.tpdirect

import android.os.Handler
import android.os.Looper
import tech.cherri.tpdirect.callback.dto.TPDCardInfoDto
import tech.cherri.tpdirect.utils.CardTypeMapper
import java.security.MessageDigest
import java.security.SecureRandom

object TPDBilling {
    /** Test code only: true lets get-prime succeed and the wallets report ready. */
    @JvmStatic
    var paid: Boolean = false

    /** Failure status of every get-prime while unpaid. */
    const val STATUS_NOT_PAID = 10001
    const val MSG_NOT_PAID = "Payment service is not available (unpaid)"

    /** Failure status of a card get-prime whose form is incomplete or invalid. */
    const val STATUS_INVALID_CARD = 10002
    const val MSG_INVALID_CARD = "Card information is incomplete or invalid"

    /** Failure status of a Google Pay get-prime without payment data. */
    const val STATUS_NO_PAYMENT_DATA = 10003
    const val MSG_NO_PAYMENT_DATA = "No payment data"

    private val random = SecureRandom()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** Callbacks come later on the main thread, as from a network call. */
    internal fun post(block: () -> Unit) {
        mainHandler.post(block)
    }

    internal fun newPrime(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return "prime_" + bytes.joinToString("") { "%02x".format(it) }
    }

    /** The card's identifier: the same for the same card number. */
    internal fun cardIdentifier(cardNumber: String): String =
        MessageDigest.getInstance("SHA-256").digest(cardNumber.toByteArray())
            .take(16).joinToString("") { "%02x".format(it) }

    /** Card info as far as the number tells it. */
    internal fun cardInfo(cardNumber: String): TPDCardInfoDto = TPDCardInfoDto(
        bincode = cardNumber.take(6),
        lastFour = cardNumber.takeLast(4),
        issuer = "",
        funding = 0,
        cardType = CardTypeMapper.getCardTypeByPartialCardNumber(StringBuffer(cardNumber)),
        level = "",
        country = "",
        countryCode = ""
    )

    /** Card info for a wallet payment, where no card number is known here. */
    internal fun walletCardInfo(): TPDCardInfoDto = TPDCardInfoDto(
        bincode = "", lastFour = "", issuer = "", funding = 0,
        cardType = CardTypeMapper.TYPE_UNKNOWN, level = "", country = "", countryCode = ""
    )
}
