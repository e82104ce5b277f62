package com.lanrivio.memberapp.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderDataTest {
    private fun order() = OrderData().apply {
        orderItem += OrderItem(0, "漢堡", "B01", type = 1, price = 100, quantity = 2)
        orderItem += OrderItem(1, "贈品", "G01", type = 1, price = 30, isDefault = true)
    }

    private fun coupon(id: Int, type: Int, discount: Float) =
        OrderCoupon(id, type, certainAmount = 0, discount = discount, comboDiscount = false, isGift = false)

    @Test
    fun totalsLeaveDefaultItemsOutAndTakeCouponsOff() {
        val order = order()
        assertEquals(200, order.totalAmount)

        order.addCoupon(coupon(1, 1, 50f))
        assertEquals(50, order.discountPrice)
        assertEquals(180, order.totalPrice)
    }

    @Test
    fun moneyCouponsAreCappedAndStackWhilePercentCouponsReplaceThemAndRoundUp() {
        val order = order()
        // both items count as main items without a coupon: 230 can take a coupon
        order.addCoupon(coupon(1, 1, 250f))
        assertEquals(230, order.discountPrice)
        assertEquals(0, order.totalPrice)

        order.addCoupon(coupon(2, 1, 20f))
        assertEquals(250, order.discountPrice)

        order.addCoupon(coupon(3, 2, 0.85f))
        assertEquals(listOf(3), order.coupon.map { it.id })
        assertEquals(35, order.discountPrice) // 230 x 0.15 = 34.5, rounded up
        assertEquals(195, order.totalPrice)
    }

    @Test
    fun orderCreateRequestSendsFlavorsAndIngredientsInTheirOwnFields() {
        val order = OrderData()
        order.orderItem += OrderItem(
            0, "漢堡", "B01", type = 1, price = 100,
            orderSelectionItem = mutableListOf(
                OrderSelectionItem(2, "口味", "F1", 0, "辣", 0, 0, false),
                OrderSelectionItem(3, "加料", "I1", 0, "起司", 10, 0, false)
            )
        )
        order.addCoupon(coupon(7, 1, 20f))

        val request = order.convertToOrderCreateRequest("20261217120000", "S01", "20261217123000", "1", "")

        val food = request.meals.foods.single()
        assertEquals(listOf("F1"), food.flavors)
        assertEquals(listOf("I1"), food.ingredients)
        assertEquals(110, request.subtotal)
        assertEquals(20, request.discount)
        assertEquals(listOf(7), request.couponId)
    }

    @Test
    fun eventComboAndPercentCouponsTakeTheirOwnBasesWhichLeaveCouponItemsOut() {
        val order = OrderData().apply {
            orderItem += OrderItem(0, "漢堡", "B01", type = 1, price = 100)
            orderItem += OrderItem(1, "套餐", "C01", type = 3, price = 150,
                packageItem = mutableListOf(OrderItem(2, "薯條", "S01", type = 1, price = 45, discount = 45)))
            orderItem += OrderItem(3, "咖啡", "D03", type = 1, price = 50, discount = 20, couponId = 9)
        }
        assertEquals(280, order.totalAmount)
        // the combo (it has package items) and the coupon line are outside the single-item base
        assertEquals(100, order.canUseCouponPrice)
        assertEquals(250, order.canUseSuitCouponPrice)

        // a store event of 滿300折30 takes at most the single-item base; a gift event takes nothing
        order.addCoupon(OrderCoupon(0, 3, 300, 130f, isEvent = true, comboDiscount = false, isGift = false))
        assertEquals(100, order.discountPrice)
        assertTrue(order.hasEvent)
        order.addCoupon(OrderCoupon(0, 3, 300, 30f, isEvent = true, comboDiscount = false, isGift = true))
        assertEquals(0, order.discountPrice)
        // a percent event on the single-item base, rounded up
        order.addCoupon(OrderCoupon(0, 4, 300, 0.85f, isEvent = true, comboDiscount = false, isGift = false))
        assertEquals(15, order.discountPrice)

        // a combo money coupon is capped by the wider base, a plain one by the single-item base
        order.addCoupon(coupon(5, 1, 200f).copy(comboDiscount = true))
        assertEquals(200, order.discountPrice)
        order.addCoupon(coupon(6, 1, 200f))
        assertEquals(300, order.discountPrice)
        assertEquals(0, order.totalPrice)
        // the coupon line's ticket and the two cash coupons are in use; a coupon is removed by id
        assertEquals(setOf(9, 5, 6), order.couponUsedList)
        order.removeCouponById(6)
        assertEquals(200, order.discountPrice)
        assertEquals(80, order.totalPrice)

        // a combo percent coupon replaces the money coupons and works on the wider base
        order.addCoupon(coupon(7, 2, 0.9f).copy(comboDiscount = true))
        assertEquals(25, order.discountPrice)
        assertEquals(true, order.hasPercentCoupon && !order.hasMoneyCoupon)
    }
}
