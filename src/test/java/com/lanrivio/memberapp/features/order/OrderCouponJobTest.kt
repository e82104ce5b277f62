/*
 * Drives a Robolectric app against the stub member server to apply coupons handed to the member. A
 * cash coupon is applied from the cart, and a product coupon is redeemed from the menu through its
 * item page. Both tests use tapTicket to open a coupon on the coupon page. A coupon below its
 * minimum spend brings up a refusal dialog, which must be dismissed before going back. In the
 * second test, a refused coupon leaves the one already in use unchanged. The amounts follow from a
 * burger at 95.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderCouponJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /**
     * Waits for the coupon list, which loads asynchronously, and fails with the missing name if it
     * never appears. It then climbs from the label to the parent_layout row and taps it.
     */
    private fun tapTicket(name: String) {
        val page = app.shown<MemberCouponFragment>()!!.requireView()
        check(app.waitFor { app.viewWithText(name, page) != null }) { "the coupon page lists no $name" }
        var row: View = app.viewWithText(name, page)!!
        while (row.id != R.id.parent_layout) row = row.parent as View
        app.tap(row)
    }

    @Test
    fun usesACashCouponFromTheCartAndAProductCouponFromTheMenu() {
        // The member is handed the coupons with these codes before the menu opens.
        val menu = app.openMenu(tickets = listOf("CP001", "CP004"))
        app.addToCart("經典牛肉堡")
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))

        // 95 is below the cash coupon's 150
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.layout_coupon))
        tapTicket("30元折價券")
        // A single burger comes to 95, below 150, so the coupon is refused.
        assertTrue(app.dialogText()!!.contains("30元折價券須滿150元才可以使用"))
        app.tapMaterialDialog()
        app.tap(app.shown<MemberCouponFragment>()!!.requireView().findViewById(R.id.ivBack))

        // A second burger makes 190, which clears 150; 190 − 30 = 160.
        app.tap(app.cartRows()[0].findViewById(R.id.add))
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.layout_coupon))
        tapTicket("30元折價券")
        app.tap(app.shown<MemberCouponFragment>()!!.requireView().findViewById(R.id.gUseCoupon))
        assertEquals("-$ 30", app.cartText(R.id.discount))
        assertEquals("$ 160", app.cartText(R.id.amount))
        assertEquals("1", app.cartText(R.id.coupon_count))

        // a product coupon from the menu's ticket card goes through its item page
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.llBack))
        app.tap(menu.requireView().findViewById(R.id.cdvTicket))
        tapTicket("美式咖啡折20元")
        // A product coupon opens the item page under the redemption title instead of adding the
        // item directly.
        assertEquals("使用兌換券", app.shown<OrderItemFragment>()!!.setTitleName)
        app.choose("冰塊", "少冰")
        assertEquals("$ 30", app.itemText(R.id.tvTotalPrice))
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        app.tap(app.shown<MemberCouponFragment>()!!.requireView().findViewById(R.id.gUseCoupon))
        assertEquals("2", menu.requireView().findViewById<TextView>(R.id.tvPoint).text.toString())

        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        val coffee = app.cartRows()[1]
        assertEquals("美式咖啡", coffee.findViewById<TextView>(R.id.name).text.toString())
        // The redeemed coffee row is priced at 30, carries the ticket marker and has its add
        // button disabled.
        assertEquals("$ 30", coffee.findViewById<TextView>(R.id.price).text.toString())
        assertEquals(View.VISIBLE, coffee.findViewById<View>(R.id.layout_ticket_use).visibility)
        assertFalse(coffee.findViewById<View>(R.id.add).isEnabled)
        assertEquals("-$ 30", app.cartText(R.id.discount))
        // 190 + 30 = 220, less the 30 cash coupon = 190.
        assertEquals("$ 190", app.cartText(R.id.amount))
    }

    @Test
    fun aRefusedCashCouponKeepsTheCouponInUse() {
        val menu = app.openMenu(tickets = listOf("CP001", "CP002"))
        // 2 × 95 = 190, enough for the 30元 coupon's 150.
        app.addToCart("經典牛肉堡", 2)
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.layout_coupon))
        tapTicket("30元折價券")
        app.tap(app.shown<MemberCouponFragment>()!!.requireView().findViewById(R.id.gUseCoupon))
        assertEquals("-$ 30", app.cartText(R.id.discount))

        // 190 is below the 9折 coupon's 200: it is refused and the 30元 coupon stays
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.layout_coupon))
        tapTicket("單品9折券")
        // 190 is below 200, so the coupon is refused and the discount from the earlier coupon
        // stays at 30.
        assertTrue(app.dialogText()!!.contains("單品9折券須滿200元才可以使用"))
        app.tapMaterialDialog()
        app.tap(app.shown<MemberCouponFragment>()!!.requireView().findViewById(R.id.ivBack))
        assertEquals("-$ 30", app.cartText(R.id.discount))
    }
}
