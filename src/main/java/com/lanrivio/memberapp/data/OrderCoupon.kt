/*
 * Holds an order coupon, built from ticket data by fromTicketData, with checks that classify it by
 * its numeric type code.
 */
package com.lanrivio.memberapp.data

import com.lanrivio.memberapp.api.OrderTicket

data class OrderCoupon(
    val id: Int,
    val type: Int, // 1:100, 2:%
    val certainAmount: Int,
    var discount: Float = 0f,
    var isEvent: Boolean = false,
    val comboDiscount: Boolean,
    val isGift: Boolean,
) {
    fun isMoneyCoupon(): Boolean = type == 1
    fun isPercentCoupon(): Boolean = type == 2
    /**
     * True only for type 1 or 2; any other type makes all three checks false.
     */
    fun isCashCoupon(): Boolean = (isMoneyCoupon() || isPercentCoupon())

    companion object {
        // isEvent is not taken from the ticket and keeps its default false.
        fun fromTicketData(data: OrderTicket.TicketData) =
            OrderCoupon(
                id = data.ticketId,
                type = data.ticketType,
                certainAmount = data.useAmouse,
                discount = data.discount,
                comboDiscount = data.comboDiscount,
                isGift = data.isGift,
            )
    }
}
