/*
 * Predicate that is true for order items whose couponId equals the given coupon's ticketId.
 */
package com.lanrivio.memberapp.features.order

import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.data.OrderItem

internal class OrderItemCouponFilter(private val coupon: OrderTicket.TicketData) : (OrderItem) -> Boolean {
    override fun invoke(it: OrderItem): Boolean {
        return it.couponId == coupon.ticketId
    }
}
