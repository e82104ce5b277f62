package com.lanrivio.memberapp.features.order

import android.view.View
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Card
import java.net.URI
import java.time.Clock
import java.time.Duration

/** Checkout going wrong: a refused and an unsent order, a changed pickup time, a refused and an unanswered payment. */
@RunWith(RobolectricTestRunner::class)
class OrderCheckoutFailuresTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    private val screens by lazy { OrderScreens(app, memberServer) }

    /** Others' tests in this JVM find no signed-in app. */
    @After
    fun freshApp() = resetAppSingletons()

    /** Taps the cart's checkout button and returns the message that shows, after closing it. */
    private fun checkoutMessage(cart: View): String {
        app.tap(cart.findViewById(R.id.gCheckout))
        return app.dialogText()!!.also { app.tap(screens.dialogView(R.id.tvPositive)) }
    }

    @Test
    fun refusedAndUnsentOrdersChangedTimeRefusedAndUnansweredPayments() {
        screens.weekdayMorning()
        val server = memberServer.server
        val member = app.member("0912000801", "abc123") // 臨時會員
        val card = Card(server.state.nextId(), "ident-a", 1, "4242", "範例銀行", true)
        member.cards += card
        app.start()
        app.logIn("0912000801", "abc123")
        val menu = screens.toMenu()
        screens.addToCart(screens.openItem(menu, 2, "蘋果派"))
        val cart = screens.toCart(menu).view!!
        app.tap(cart.findViewById(R.id.gSelectPayment))
        app.tap(screens.dialogView(R.id.rbCredit))
        app.tap(screens.dialogView(R.id.btnComplite))

        // the server refuses the order: its message
        val store = server.state.store("A001")!!
        store.o.addProperty("closeOrder", true)
        assertTrue(checkoutMessage(cart).contains("門市今日未營業"))
        store.o.addProperty("closeOrder", false)

        // the server cannot be reached: nothing is charged
        val port = URI(server.baseUrl).port
        server.stop()
        assertTrue(checkoutMessage(cart).contains("非常抱歉，因網路連線異常，您的訂單無法送出。我們尚未從您的信用卡扣款。"))
        server.start(port)
        assertTrue(server.state.orders.isEmpty())

        // an hour later the chosen time has passed: the confirmation gives the new one with its notice
        server.clock = Clock.offset(server.clock, Duration.ofHours(1))
        app.tap(cart.findViewById(R.id.gCheckout))
        val first = server.state.orders.values.single()
        assertTrue(screens.shownIn(R.id.txtChangeTime))
        assertEquals(first.takeAt.toLocalTime().toString(), (screens.dialogView(R.id.tvTime) as TextView).text.toString())

        // the card was removed meanwhile: the server's refusal shows, the order stays unpaid
        member.cards.clear()
        app.tap(screens.dialogView(R.id.tvConfirm))
        assertTrue(app.dialogText()!!.contains("信用卡交易驗證異常"))
        app.tap(screens.dialogView(R.id.tvPositive))
        assertEquals(1, first.status)

        // with the card back, the connection is lost while paying: the app asks the server
        // again, then sends the user to the order history to check
        member.cards += card
        app.tap(cart.findViewById(R.id.gCheckout))
        server.stop()
        app.tap(screens.dialogView(R.id.tvConfirm))
        assertTrue(app.waitFor { app.dialogText()?.startsWith("因目前訂單數眾多，請於3分鐘後再進到歷史訂單中確認是否有成功") == true })
        app.tap(screens.dialogView(R.id.tvPositive))
        assertTrue(app.waitFor { app.shown<OrderHistoryFragment>() != null })
        assertEquals(listOf(1, 1), server.state.orders.values.map { it.status })
    }
}
