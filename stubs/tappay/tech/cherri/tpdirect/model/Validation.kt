// Stand-in for TapPay's tech.cherri.tpdirect.model.Validation; written from this app's callers,
// not from the library.
package tech.cherri.tpdirect.model

import tech.cherri.tpdirect.api.TPDCard
import tech.cherri.tpdirect.utils.CardTypeMapper
import java.util.Calendar

object Validation {
    /** A full card number: digits of a known network, a length it uses, and a right check digit. */
    @JvmStatic
    fun isCardNumberValid(cardNumber: StringBuffer): Boolean {
        val digits = cardNumber.toString().replace(" ", "")
        if (digits.isEmpty() || !digits.all { it in '0'..'9' }) return false
        val type = cardType(digits)
        if (type == TPDCard.CardType.Unknown) return false
        if (type == TPDCard.CardType.Visa && digits.length != 13 && digits.length != 16) return false
        if (digits.length !in CardTypeMapper.lengthsOf(type)) return false
        return luhn(digits)
    }

    internal fun cardType(digits: String): TPDCard.CardType =
        CardTypeMapper.getCardTypeEnumByCardType(CardTypeMapper.getCardTypeByPartialCardNumber(StringBuffer(digits)))
            ?: TPDCard.CardType.Unknown

    internal fun luhn(digits: String): Boolean {
        var sum = 0
        var double = false
        for (i in digits.length - 1 downTo 0) {
            var d = digits[i] - '0'
            if (double) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            double = !double
        }
        return sum % 10 == 0
    }

    /** Month 01-12 and two-digit year, not before the current month. */
    internal fun isExpiryDateValid(month: String, year: String, now: Calendar = Calendar.getInstance()): Boolean {
        if (month.length != 2 || year.length != 2) return false
        val m = month.toIntOrNull() ?: return false
        val y = year.toIntOrNull() ?: return false
        if (m !in 1..12) return false
        val fullYear = 2000 + y
        val nowYear = now.get(Calendar.YEAR)
        val nowMonth = now.get(Calendar.MONTH) + 1
        return fullYear > nowYear || (fullYear == nowYear && m >= nowMonth)
    }

    /** CCV length: 4 digits for American Express, 3 for the others. */
    internal fun ccvLength(type: TPDCard.CardType): Int = if (type == TPDCard.CardType.AmericanExpress) 4 else 3
}
