/*
 * Holds one coupon exchange record: code, name, quantity and exchanged count.
 */
package com.lanrivio.memberapp.model

data class CouponExchangeInfo (
    var code : String,
    var name : String,
    var quantity : Int,
    var exchanged : Int
)
