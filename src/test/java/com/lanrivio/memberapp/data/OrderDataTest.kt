package com.lanrivio.memberapp.data

import org.junit.Assert.assertEquals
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
}
