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
import stubserver.Card
import tech.cherri.tpdirect.TPDBilling

/** The payment choices a store offers, the pay-at-store limit, and paying by the default card. */
@RunWith(RobolectricTestRunner::class)
class OrderPaymentRulesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    private val screens by lazy { OrderScreens(app, memberServer) }

    /** Others' tests in this JVM find neither a signed-in app nor paid billing. */
    @After
    fun freshApp() = resetAppSingletons()

    @Test
    fun storeChoicesPayAtStoreLimitAndTheDefaultCard() {
        screens.weekdayMorning()
        val member = app.member("0912000601", "abc123", "20")
        synchronized(memberServer.server.state) {
            member.cards += Card(memberServer.server.state.nextId(), "ident-other", 0, "5100", "晴日商業銀行", false)
            member.cards += Card(memberServer.server.state.nextId(), "ident-default", 1, "4242", "範例銀行", true)
        }
        app.start()
        app.logIn("0912000601", "abc123")
        val menu = screens.toMenu("台北信義店") // cards and pay at store; no LINE Pay
        screens.addToCart(screens.openItem(menu, 2, "蘋果派"))
        val cart = screens.toCart(menu).view!!

        TPDBilling.paid = true
        app.tap(cart.findViewById(R.id.gSelectPayment))
        assertTrue(screens.shownIn(R.id.gCreditCard) && screens.shownIn(R.id.gGooglePay) && screens.shownIn(R.id.gSamsungPay))
        assertFalse(screens.shownIn(R.id.gLinePay))
        assertTrue(screens.dialogView(R.id.rbPayAtStore).isEnabled)
        // the default card shows with its bank and last four
        assertTrue(screens.shownIn(R.id.gShowCreditCardInfo))
        assertEquals("範例銀行 4242", "${(screens.dialogView(R.id.tvBank) as TextView).text} ${(screens.dialogView(R.id.tvCardLastFourNum) as TextView).text}")
        app.tap(screens.dialogView(R.id.ivClose))

        // over the store's pay-at-store limit (1000 after the 9折 event): pay at store is dimmed and off
        screens.layout(cart)
        val plus = cart.findViewById<View>(R.id.add)
        repeat(32) { plus.performClick() }
        app.settle()
        app.tap(cart.findViewById(R.id.gSelectPayment))
        assertFalse(screens.dialogView(R.id.rbPayAtStore).isEnabled)
        assertEquals(0.4f, screens.dialogView(R.id.gPayAtStore).alpha)

        // the default card pays: the server holds the order paid by that card
        app.tap(screens.dialogView(R.id.rbCredit))
        app.tap(screens.dialogView(R.id.btnComplite))
        assertEquals("信用卡", cart.findViewById<TextView>(R.id.tvSelectPaymentType).text.toString())
        app.tap(cart.findViewById(R.id.gCheckout))
        app.tap(screens.dialogView(R.id.tvConfirm))
        val order = memberServer.server.state.orders.values.single()
        assertEquals(2 to 1, order.status to order.paymentType)
        assertEquals(listOf("P01" to 33), order.meals.map { it["code"] to it["qty"] })
        assertTrue(app.dialogText()!!.contains(order.orderNo.takeLast(4)))
    }
}
