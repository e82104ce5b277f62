/*
 * Holds a member's profile with level, contact, identity, address, bonus and gift-certificate
 * fields; every field except giftCertificateCount can be reassigned, and only referralCode may be
 * null.
 */
package com.lanrivio.memberapp.model

data class UserInfo(
    var level: String,
    var levelName: String,
    var mobile: String,
    var name: String = "",
    var identityNo: String = "",
    var gender: String = "",
    var birthday: String = "",
    var email: String = "",
    var address: Address,
    var referralCode: String?,
    var updatedAt: String = "",
    var totalBonus: Int = 0,
    val giftCertificateCount: Int = 0) {
    /**
     * Postal address parts, each defaulting to an empty string.
     */
    data class Address(
        var zipCode: String = "",
        var city: String = "",
        var district: String = "",
        var address: String = ""
    )
}
