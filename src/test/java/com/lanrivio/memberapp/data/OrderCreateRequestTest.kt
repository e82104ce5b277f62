package com.lanrivio.memberapp.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The onlineorder/create request convertToOrderCreateRequest builds from the cart. */
@RunWith(RobolectricTestRunner::class)
class OrderCreateRequestTest {

    @Test
    fun combosGroupsCouponsAndEventsGoWhereTheServerReadsThem() {
        val order = OrderData(companyId = "12345678")
        // a group's size choice is ordered under the group's code
        order.orderItem += OrderItem(0, "薯條(大)", "S02", type = 1, price = 60, quantity = 2, groupCode = "S00", groupType = 2)
        // an item bought with a coupon that is not the main item sends no coupon
        order.orderItem += OrderItem(1, "蘋果派", "P01", type = 1, price = 35, couponId = 9, isMainItem = false, comment = "熱")
        // a combo: its own choices first (no code, option 0), then each slot's item with its option
        order.orderItem += OrderItem(
            2, "經典牛肉堡套餐", "C01", type = 3, price = 135, quantity = 3,
            orderSelectionItem = mutableListOf(OrderSelectionItem(3, "口味", "F01", 0, "正常", 0, 0, false)),
            packageItem = mutableListOf(
                OrderItem(0, "薯條(中)", "S01", type = 1, price = 0, optionId = 41, groupCode = ""),
                OrderItem(1, "紅茶(大)", "D02", type = 1, price = 10, optionId = 42, groupCode = "D00", comment = "去冰")
            )
        )
        order.addCoupon(OrderCoupon(5, 1, 100, 20f, isEvent = false, comboDiscount = false, isGift = false))
        order.addCoupon(OrderCoupon(6, 1, 100, 10f, isEvent = true, comboDiscount = false, isGift = false))

        val request = order.convertToOrderCreateRequest("20261217100000", "20261217103000", "2", "/ABC1234", "A001")

        assertEquals(listOf("S00" to 2, "P01" to 1), request.meals.foods.map { it.code to it.qty })
        assertEquals(listOf(0, 0), request.meals.foods.map { it.couponId })
        assertEquals("熱", request.meals.foods[1].comment)
        val combo = request.meals.combos.single()
        assertEquals("C01" to 3, combo.code to combo.qty)
        assertEquals(listOf("" to 0, "S01" to 41, "D00" to 42), combo.option.map { it.code to it.optionId })
        assertEquals(listOf("F01"), combo.option[0].flavors + combo.option[0].ingredients)
        assertEquals("去冰", combo.option[2].comment)
        // event coupons are the store's own: only the member's coupon goes as couponId
        assertEquals(listOf(5), request.couponId)
        assertEquals(order.totalPrice + order.discountPrice, request.subtotal)
        assertEquals(order.discountPrice, request.discount)
        assertEquals(listOf("A001", "20261217100000", "20261217103000", "12345678", "2", "/ABC1234"),
            listOf(request.storeCode, request.orderAt, request.takeAt, request.tin, request.invoiceType, request.mobileBarcode))
    }
}
