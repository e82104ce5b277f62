// Stand-in for TapPay's tech.cherri.tpdirect.utils.CardTypeMapper; written from this app's callers,
// not from the library. Card types follow the card networks' published number prefixes.
package tech.cherri.tpdirect.utils

import tech.cherri.tpdirect.api.TPDCard

object CardTypeMapper {
    const val TYPE_UNKNOWN = -1
    const val TYPE_VISA = 1
    const val TYPE_MASTERCARD = 2
    const val TYPE_JCB = 3
    const val TYPE_UNION_PAY = 4
    const val TYPE_AMERICAN_EXPRESS = 5

    /**
     * The type code of a card number as typed so far (spaces ignored); TYPE_UNKNOWN while the
     * prefix does not tell the network yet or matches none.
     */
    @JvmStatic
    fun getCardTypeByPartialCardNumber(cardNumber: StringBuffer): Int {
        val digits = cardNumber.toString().replace(" ", "")
        if (digits.isEmpty() || !digits.all { it in '0'..'9' }) return TYPE_UNKNOWN
        fun prefix(n: Int): Int = if (digits.length >= n) digits.substring(0, n).toInt() else -1
        return when {
            digits[0] == '4' -> TYPE_VISA
            prefix(2) in 51..55 -> TYPE_MASTERCARD
            prefix(4) in 2221..2720 -> TYPE_MASTERCARD
            prefix(2) == 34 || prefix(2) == 37 -> TYPE_AMERICAN_EXPRESS
            prefix(4) in 3528..3589 -> TYPE_JCB
            prefix(2) == 62 -> TYPE_UNION_PAY
            else -> TYPE_UNKNOWN
        }
    }

    @JvmStatic
    fun getCardTypeEnumByCardType(cardType: Int): TPDCard.CardType? = when (cardType) {
        TYPE_VISA -> TPDCard.CardType.Visa
        TYPE_MASTERCARD -> TPDCard.CardType.MasterCard
        TYPE_JCB -> TPDCard.CardType.JCB
        TYPE_UNION_PAY -> TPDCard.CardType.UnionPay
        TYPE_AMERICAN_EXPRESS -> TPDCard.CardType.AmericanExpress
        TYPE_UNKNOWN -> TPDCard.CardType.Unknown
        else -> null
    }

    /** The number lengths a card type takes. */
    internal fun lengthsOf(type: TPDCard.CardType): IntRange = when (type) {
        TPDCard.CardType.AmericanExpress -> 15..15
        TPDCard.CardType.Visa -> 13..16
        TPDCard.CardType.MasterCard -> 16..16
        TPDCard.CardType.JCB, TPDCard.CardType.UnionPay -> 16..19
        TPDCard.CardType.Unknown -> 12..19
    }
}
