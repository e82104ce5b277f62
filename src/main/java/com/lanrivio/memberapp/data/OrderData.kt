/*
 * Keeps one order's state in mutable fields and works out every money figure from the item list
 * and the coupon list each time it is read, with nothing cached. Coupon savings go from
 * discountPrice through calculationCouponOrder. That method caps or scales each coupon against one
 * of the canUse price bases, and totalPrice subtracts the summed savings from the item total.
 * addCoupon, removeCouponById and clearCoupon replace the coupon list, so every amount read after
 * them reflects the new coupons.
 */
package com.lanrivio.memberapp.data

import android.util.Log
import com.lanrivio.memberapp.features.creditcard.PaymentDialog
import java.math.BigDecimal

/**
 * orderItem and orderQuantity keep one list object that callers change in place. coupon is
 * reassigned to a new list by every coupon method.
 */
data class OrderData(
    var orderNumber: String = "",
    var orderRawTotal: Int = 0,
    var orderDay: String = "",
    var orderTime: String = "",
    var sendDay: String = "",
    var sendTime: String = "",
    var paymentType: PaymentDialog.PaymentType = PaymentDialog.PaymentType.Non,
    var cardId: String = "",
    var prime: String = "",
    val orderItem: MutableList<OrderItem> = mutableListOf(),
    val orderQuantity: MutableList<OrderQuantity> = mutableListOf(),
    var coupon: List<OrderCoupon> = listOf(),
    var companyId: String = "",
) {
    /**
     * Adds getTotalPrice of every item not flagged isDefault, so an empty or all-default list
     * yields 0.
     */
    val totalAmount: Int
        get() = orderItem.filter { !it.isDefault }.fold(0) { total, item ->
            total.plus(
                item.getTotalPrice()
            )
        }

    val comboAmount: Int
        get() = orderItem.filter { it.type == 3 }
            .fold(0) { total, item -> total.plus(item.getTotalPrice()) }

    /**
     * Counts type 3 items only when they have no packageItem entries, and other items only when
     * they are not isDefault.
     */
    val moneyAmount: Int
        get() = orderItem.filter { (it.packageItem.isEmpty() && it.type == 3) || (it.type != 3 && !it.isDefault) }
            .fold(0) { total, item -> total.plus(item.getTotalPrice()) }

    val canUseCouponPrice: Int
        get() {
            Log.d(
                "event1",
                orderItem.toString()
            )
            // The base for non-combo coupons: main items not yet tied to a coupon (couponId 0)
            // that are groupType 1, type 1, or type 3 with an empty packageItem.
            return orderItem.asSequence().filter {
                (it.groupType == 1
                        || it.type == 1
                        || ((it.type == 3) && (it.packageItem.count() == 0))) && it.couponId == 0 && it.isMainItem
            }.fold(0) { total, item -> total.plus(item.getTotalPrice()) }
        }
    val canUseSuitCouponPrice: Int
        get() {
            Log.d(
                "event1",
                orderItem.toString()
            )
            // Same rule as canUseCouponPrice, but groupType 0 items also count, so this base is
            // never smaller.
            return orderItem.asSequence().filter {
                (it.groupType == 0
                        || it.groupType == 1
                        || it.type == 1
                        || ((it.type == 3) && (it.packageItem.count() == 0))) && it.couponId == 0 && it.isMainItem
            }.fold(0) { total, item -> total.plus(item.getTotalPrice()) }
        }

    /**
     * Same filter as canUseCouponPrice without the log. calculationCouponOrder uses it as the cap
     * for fixed-amount coupons.
     */
    val canUseSinglePrice: Int
        get() {
            return orderItem.asSequence().filter {
                (it.groupType == 1
                        || it.type == 1
                        || ((it.type == 3) && (it.packageItem.count() == 0))) && it.couponId == 0 && it.isMainItem
            }
                .fold(0) { total, item -> total.plus(item.getTotalPrice()) }
        }
    val canUseSuitSinglePrice: Int
        get() {
            Log.d(
                "event1",
                orderItem.toString()
            )
            return orderItem.asSequence().filter {
                (it.groupType == 0
                        || it.groupType == 1
                        || it.type == 1
                        || ((it.type == 3) && (it.packageItem.count() == 0))) && it.couponId == 0 && it.isMainItem
            }
                .fold(0) { total, item ->
                    total.plus(
                        item.getTotalPrice()
                    )
                }
        }
    val totalPrice: Int
        get() {
            // Sums every item, including default ones, before taking off the discount. For
            // example, 500 of items minus a 600 discount gives -100, which the check below turns
            // into 0.
            val price = orderItem.fold(0) { total, item -> total.plus(item.getTotalPrice()) }.minus(discountPrice)
            return if (price > 0) {
                price
            } else {
                0
            }
        }
    val discountPrice: Int
        get() {
            Log.d(
                "coupon",
                coupon.toString()
            )
            // This sum only feeds the log below. The return statement computes it again through
            // calculationCouponOrder.
            val moneyOff = coupon.fold(0)
            { total, nextOrderCoupon ->
                total.plus(calculationCouponOrder(nextOrderCoupon)) }
            Log.d(
                "coupon",
                moneyOff.toString()
            )
            return coupon.fold(0)
            { total, nextOrderCoupon ->
                total.plus(calculationCouponOrder(nextOrderCoupon)) }
        }
    val totalCouponCertainAmount: Int
        get() = coupon.fold(0) { total, nextOrderCoupon ->
            total.plus(
                nextOrderCoupon.certainAmount
            )
        }
    /**
     * Takes the certainAmount of money coupons off the coupon base. The result is not held at
     * zero.
     */
    val canUseMoneyCouponPrice: Int
        get() = canUseCouponPrice.minus(coupon.filter { it.isMoneyCoupon() }
            .fold(0) { total, nextOrderCoupon ->
                total.plus(
                    nextOrderCoupon.certainAmount
                )
            })
    val hasEvent: Boolean
        get() = coupon.any { it.isEvent }
    val hasGift: Boolean
        get() = orderItem.any { it.isGift }
    val hasPercentCoupon: Boolean
        get() = coupon.any { it.type == 2 }
    val hasMoneyCoupon: Boolean
        get() = coupon.any { it.type == 1 }
    /**
     * Merges the coupon ids found on main items with the ids of non-event coupons. The set keeps a
     * shared id only once.
     */
    val couponUsedList: Set<Int>
        get() = orderItem.filter { it.couponId > 0 && it.isMainItem }.map { it.couponId }
            .toMutableSet().also {
                it += coupon.filter { coupon -> !coupon.isEvent }.map { it.id }
            }.toSet()


    /**
     * A money coupon added while another money coupon is present stacks with it. The first money
     * coupon, and any other coupon, clears the list first.
     */
    fun addCoupon(orderCoupon: OrderCoupon) {
        if (orderCoupon.isMoneyCoupon()) {
            if (!hasMoneyCoupon) {
                clearCoupon()
            }
        } else {
            clearCoupon()
        }
        coupon += orderCoupon
    }

    fun removeCouponById(id: Int) {
        coupon.find { it.id == id }?.let {
            coupon -= it
        }
    }

    /**
     * Does nothing unless isGift is true. It reads and changes StaticData.orderData, not the
     * receiver, and drops the non-gift coupons and every item that shares a couponId with a
     * non-gift default item.
     */
    fun removeGift(isGift: Boolean){
        val _coupon = StaticData.orderData.coupon.filter { !it.isGift }
        if ((_coupon.isNotEmpty() && isGift)){
            _coupon.forEach {
                StaticData.orderData.removeCouponById(it.id)
            }
        }
        val _defaultItem = StaticData.orderData.orderItem.filter { !it.isGift && it.isDefault }
        if (_defaultItem.isNotEmpty() && isGift){
            _defaultItem.forEach { item ->
                StaticData.orderData.orderItem.removeAll { it.couponId == item.couponId }
            }
        }

    }

    // Amount taken off the order by a single coupon
    private fun calculationCouponOrder(orderCoupon: OrderCoupon): Int {
        // The first matching branch wins, so combo percent coupons must come before the plain type
        // 2 branch. Percent branches take base × (1 − discount) rounded up, for example 250 × (1 −
        // 0.85) = 37.5, which becomes 38. Building the discount from its string form keeps the
        // decimal digits exact.
        return when {
            (orderCoupon.type == 1 && !orderCoupon.comboDiscount && !orderCoupon.isEvent) -> {
                // A fixed coupon never takes off more than the eligible base: a discount of 100 on
                // a base of 60 yields 60.
                if (canUseSinglePrice < orderCoupon.discount) {
                    canUseSinglePrice
                } else {
                    orderCoupon.discount.toInt()
                }
            }
            (orderCoupon.type == 1 && orderCoupon.comboDiscount && !orderCoupon.isEvent) -> {
                if (canUseSuitSinglePrice < orderCoupon.discount) {
                    canUseSuitSinglePrice
                } else {
                    orderCoupon.discount.toInt()
                }
            }
            ((orderCoupon.type == 3) && orderCoupon.isEvent && !(orderCoupon.isGift)) -> {
                // Uses <= where the other branches use <, but both pick the same amount when the
                // two values are equal.
                if (canUseSinglePrice <= orderCoupon.discount) {
                    canUseSinglePrice
                } else {
                    orderCoupon.discount.toInt()
                }
            }
            ((orderCoupon.type == 2 && orderCoupon.comboDiscount)
                    || (orderCoupon.type == 4 && orderCoupon.isEvent && !(orderCoupon.isGift) && orderCoupon.comboDiscount)) -> {
                (BigDecimal.valueOf(canUseSuitCouponPrice.toLong())
                    .multiply(BigDecimal.valueOf(1).subtract(BigDecimal(orderCoupon.discount.toString()))))
                    .setScale(0, BigDecimal.ROUND_CEILING).toInt()
            }
            ((orderCoupon.type == 2) || (orderCoupon.type == 4 && orderCoupon.isEvent && !(orderCoupon.isGift))) -> {
                (BigDecimal.valueOf(canUseCouponPrice.toLong())
                    .multiply(BigDecimal.valueOf(1).subtract(BigDecimal(orderCoupon.discount.toString()))))
                    .setScale(0, BigDecimal.ROUND_CEILING).toInt()
            }
            else -> 0
        }
    }

    /**
     * Removes all coupons, including event coupons. Item couponIds stay as they are.
     */
    fun clearCoupon() {
        coupon = listOf()
    }

}
