/*
 * Seeds the stub server with one paid order for a member, then signs in and opens the order
 * history. The test checks the order's card, its expanded details and the food-locker intent.
 * Finally it re-orders, going through order setting and a pickup time into a cart that holds the
 * same items. The seeded order is the only data the screens show, so every text check traces back
 * to it.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.common.FoodLockerDialogActivity
import com.lanrivio.memberapp.resetAppSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Order

/** Order history: the member's orders from the server, details, food locker, re-order. */
@RunWith(RobolectricTestRunner::class)
class OrderHistoryJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    private val screens by lazy { OrderScreens(app, memberServer) }

    /** Others' tests in this JVM find no signed-in app. */
    @After
    fun freshApp() = resetAppSingletons()

    @Test
    fun showsTheOrdersAndReordersIntoTheCart() {
        screens.weekdayMorning()
        val member = app.member("0912000301", "abc123", "20")
        val st = memberServer.server.state
        // The state is locked while the order is inserted, so the server never sees half of it.
        // The order number joins the store code, today's date and 0007, and two pies at 35 make
        // 70. Status 2 and credit-card payment match a confirmed order in the checkout tests.
        val order = synchronized(st) {
            val now = st.now()
            Order("A001" + now.toLocalDate().format(stubserver.Fmt.D) + "0007", member.id, "A001", now.minusHours(1),
                now.minusMinutes(30), listOf(linkedMapOf("code" to "P01", "type" to 1, "name" to "蘋果派", "qty" to 2,
                    "comment" to "", "totalAmount" to 70, "useCoupon" to false, "detail" to emptyList<Any>())),
                70, 0, 70, "", emptyList()).also { it.status = 2; it.payed = "信用卡付款"; st.orders[it.orderNo] = it }
        }
        app.start()
        app.logIn("0912000301", "abc123")
        // History is reached through the order tab, the outside choice and then order setting.
        app.tap(app.activity.llOrder)
        app.tap(app.shown<OrderSelectFragment>()!!.view!!.findViewById(R.id.imageView_outside))
        app.tap(app.shown<OrderSettingFragment>()!!.view!!.findViewById(R.id.tvHistory))
        val history = requireNotNull(app.shown<OrderHistoryFragment>()) { "no history page" }
        // settle lets the list load; layout then lays out the RecyclerView so that getChildAt
        // returns a card.
        app.settle()
        val list = history.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        screens.layout(history.view!!)
        val card = list.getChildAt(0)
        var texts = app.texts(card)
        assertTrue(texts.toString(), texts.contains("台北民生店") && texts.any { it.contains("0007") } && texts.any { it.contains("70") })

        // details expanded
        app.tap(card.findViewById(R.id.parent_layout))
        // Extra settling time lets the expand animation finish before visibility is read.
        app.settle(800)
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.open_layout).visibility)
        texts = app.texts(card)
        assertTrue(texts.toString(), texts.any { it.contains("02-2700-0001") } && texts.any { it.contains("蘋果派") })

        // the food-locker QR page for this order
        app.tap(card.findViewById(R.id.btn_take_meal))
        // nextStartedActivity returns the intent the activity fired, and its order_number extra
        // must carry the order's number.
        val locker = shadowOf(app.activity).nextStartedActivity
        assertEquals(FoodLockerDialogActivity::class.java.name, locker.component!!.className)
        assertEquals(order.orderNo, locker.getStringExtra("order_number"))

        // re-order: order setting again, a pickup time, then the cart with the same items
        app.tap(card.findViewById(R.id.btn_order))
        val setting = requireNotNull(app.shown<OrderSettingFragment>()) { "re-order opened no order setting" }
        // A pickup time must be picked before re-ordering.
        screens.pickFirstTime(setting)
        app.tap(setting.view!!.findViewById(R.id.tvOrderAgain))
        assertTrue(app.waitFor { app.shown<CartFragment>() != null })
        app.settle()
        val cart = app.shown<CartFragment>()!!.view!!
        screens.layout(cart)
        texts = app.texts(cart)
        // The cart holds the pie at quantity 2, and the total is 2 × 35 = 70.
        assertTrue(texts.toString(), texts.contains("蘋果派") && texts.contains("2"))
        assertNotNull(screens.text(cart, "$ 70"))
    }
}
