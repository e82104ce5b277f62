/*
 * Drives the cart screen of a Robolectric app against the stub member server and checks the
 * arithmetic of each row and the total. It also checks that the store's spend-threshold event
 * turns on and off by itself as the subtotal crosses 300. The prices follow from a burger at 95
 * and an apple pie at 35. Each step builds on the cart left by the previous one, so the assertions
 * must stay in this order.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.data.StaticData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CartJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun editsRowsAndAppliesTheStoreEventByItself() {
        val menu = app.openMenu()
        app.addToCart("經典牛肉堡", 3)
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        // Store details arrive asynchronously; waiting until the invoice text is filled makes sure
        // they are loaded before anything is asserted.
        assertTrue(app.waitFor { app.cartText(R.id.tvUniCode).isNotEmpty() })

        assertEquals("台北市松山區台北民生店\n餐點製作時間：約需15", app.cartText(R.id.tvOrderStore))
        assertEquals("[本店開立紙本發票]\n商店名稱：晴日餐飲股份有限公司12345678", app.cartText(R.id.tvUniCode))
        // Three of the same burger collapse into one row: 3 × 95 = 285, below 300, so the discount
        // row is hidden.
        val row = app.cartRows().single()
        assertEquals("經典牛肉堡", row.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("$ 285", row.findViewById<TextView>(R.id.price).text.toString())
        assertEquals("$ 285", app.cartText(R.id.amount))
        assertEquals(View.GONE, app.shown<CartFragment>()!!.requireView().findViewById<View>(R.id.discount_layout).visibility)

        // 380 reaches the store's 滿300折30 event, which applies by itself
        app.tap(row.findViewById(R.id.add))
        assertEquals("4", row.findViewById<TextView>(R.id.quantity).text.toString())
        // 4 × 95 = 380 reaches 300, so 30 comes off: 380 − 30 = 350.
        assertEquals("$ 380", app.cartText(R.id.subtotal))
        assertEquals("-$ 30", app.cartText(R.id.discount))
        assertEquals("$ 350", app.cartText(R.id.amount))
        assertEquals("單筆滿300元折30元", app.cartText(R.id.coupon_used))

        // a plus item from the carousel opens its item page and joins the cart
        val plus = app.shown<CartFragment>()!!.requireView().findViewById<ViewGroup>(R.id.add_goods)
        // The price label sits inside the carousel row; climbing parents up to parent_layout
        // reaches the view that handles the tap.
        var pie: View = app.viewWithText("蘋果派 $35", plus)!!
        while (pie.id != R.id.parent_layout) pie = pie.parent as View
        app.tap(pie)
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        // Adding from the item page returns to the cart asynchronously.
        assertTrue(app.waitFor { app.shown<CartFragment>() != null })
        assertEquals(listOf("經典牛肉堡", "蘋果派"), app.cartRows().map { it.findViewById<TextView>(R.id.name).text.toString() })
        // 380 + 35 = 415, less the same 30 = 385.
        assertEquals("$ 385", app.cartText(R.id.amount))

        // swipe-delete the burgers: below 300 the event goes
        app.tap(app.cartRows()[0].findViewById(R.id.delete))
        // Only the pie's 35 is left, so the event drops and orderData.coupon is emptied as well as
        // hidden.
        assertEquals(listOf("蘋果派"), app.cartRows().map { it.findViewById<TextView>(R.id.name).text.toString() })
        assertEquals("$ 35", app.cartText(R.id.amount))
        assertEquals(View.GONE, app.shown<CartFragment>()!!.requireView().findViewById<View>(R.id.discount_layout).visibility)
        assertTrue(StaticData.orderData.coupon.isEmpty())

        // − at 1 opens the row's swipe instead of going to 0
        val last = app.cartRows()[0]
        // The quantity stays at 1, and the row's swipe opens to show delete instead.
        app.tap(last.findViewById(R.id.minus))
        assertEquals("1", last.findViewById<TextView>(R.id.quantity).text.toString())
        assertTrue(last.findViewById<SwipeRevealLayout>(R.id.swipe_layout).isOpened)
    }
}
