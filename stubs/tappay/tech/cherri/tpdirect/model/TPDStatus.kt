// Stand-in for the status TapPay's TPDForm reports on each update (tech.cherri.tpdirect.model);
// written from this app's callers, not from the library.
package tech.cherri.tpdirect.model

/** Each field's status is one of the STATUS_ values; a prime can be had when all are STATUS_OK. */
class TPDStatus(
    val cardNumberStatus: Int,
    val expirationDateStatus: Int,
    val ccvStatus: Int
) {
    val isCanGetPrime: Boolean
        get() = cardNumberStatus == STATUS_OK && expirationDateStatus == STATUS_OK && ccvStatus == STATUS_OK

    override fun toString(): String =
        "TPDStatus(cardNumber=$cardNumberStatus, expirationDate=$expirationDateStatus, ccv=$ccvStatus)"

    companion object {
        const val STATUS_OK = 0
        const val STATUS_EMPTY = 1
        const val STATUS_ERROR = 2
        const val STATUS_TYPING = 3
    }
}
