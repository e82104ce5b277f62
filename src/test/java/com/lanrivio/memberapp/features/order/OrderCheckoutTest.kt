package com.lanrivio.memberapp.features.order

import android.view.View
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.cherri.tpdirect.TPDBilling

/** Checkout: choosing how to pay, placing the order. */
@RunWith(RobolectricTestRunner::class)
class OrderCheckoutTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    private val screens by lazy { OrderScreens(app, memberServer) }

    /** Others' tests in this JVM find neither a signed-in app nor paid billing. */
    @After
    fun freshApp() = resetAppSingletons()

    @Test
    fun choosesPayAtStoreAndPlacesTheOrder() {
        screens.weekdayMorning()
        app.member("0912000201", "abc123", "20")
        app.start()
        app.logIn("0912000201", "abc123")
        val menu = screens.toMenu()
        screens.addToCart(screens.openItem(menu, 2, "蘋果派"))
        val cart = screens.toCart(menu).view!!

        // the wallets are offered only when their stand-in reports them ready
        TPDBilling.paid = true
        app.tap(cart.findViewById(R.id.gSelectPayment))
        assertTrue(screens.shownIn(R.id.gCreditCard) && screens.shownIn(R.id.gGooglePay) && screens.shownIn(R.id.gSamsungPay) && screens.shownIn(R.id.gLinePay))
        app.tap(screens.dialogView(R.id.ivClose))
        TPDBilling.paid = false
        app.tap(cart.findViewById(R.id.gSelectPayment))
        assertTrue(screens.shownIn(R.id.gCreditCard))
        assertFalse(screens.shownIn(R.id.gGooglePay) || screens.shownIn(R.id.gSamsungPay) || screens.shownIn(R.id.gLinePay))
        assertTrue(screens.dialogView(R.id.rbPayAtStore).isEnabled)
        app.tap(screens.dialogView(R.id.rbPayAtStore))
        app.tap(screens.dialogView(R.id.btnComplite))
        assertEquals("現場", cart.findViewById<TextView>(R.id.tvSelectPaymentType).text.toString())

        // the confirmation: amount, store and pickup time; cancelling cancels the created order
        app.tap(cart.findViewById(R.id.gCheckout))
        val first = memberServer.server.state.orders.values.single()
        var confirm = app.dialogText()!!
        assertTrue(confirm, confirm.contains("35元") && confirm.contains("台北市松山區台北民生店"))
        assertTrue(confirm, confirm.contains(first.takeAt.toLocalTime().toString()) && confirm.contains("※訂單送出後如欲取消請電洽門市。"))
        app.tap(screens.dialogView(R.id.tvCancel))
        assertEquals(3, first.status)

        // confirmed with the chosen payment: the server holds the order, the success dialog shows it
        app.tap(cart.findViewById(R.id.gCheckout))
        app.tap(screens.dialogView(R.id.tvConfirm))
        val order = memberServer.server.state.orders.values.last()
        assertEquals(2, order.status)
        assertEquals("門市付款", order.payed)
        assertEquals(listOf("P01" to 1), order.meals.map { it["code"] to it["qty"] })
        val success = app.dialogText()!!
        assertTrue(success, success.contains(order.orderNo.takeLast(4)) && success.contains("台北民生店02-2700-0001"))
        assertTrue(success, success.contains(order.takeAt.toLocalTime().toString()))
        assertTrue(screens.shownIn(R.id.btnCheckOrder))
        assertFalse(screens.shownIn(R.id.btn_take_meal)) // the food locker is for prepaid orders only

        // its history button: the order history lists the order
        app.tap(screens.dialogView(R.id.btnCheckOrder))
        assertTrue(app.waitFor { app.shown<OrderHistoryFragment>() != null })
        app.settle()
        assertTrue(app.texts(app.shown<OrderHistoryFragment>()!!.view!!).any { it.contains(order.orderNo.takeLast(4)) })
    }
}
