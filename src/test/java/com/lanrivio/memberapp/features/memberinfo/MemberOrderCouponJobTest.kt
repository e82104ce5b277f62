/*
 * One test walks the ordering flow to the point where the member wallet opens for choosing
 * tickets. It seeds two tickets for a level "20" member, picks a store and a time, starts the
 * order, and opens the wallet from the menu's ticket button. It then checks the order of the
 * tickets and that a cash coupon the cart can't meet is refused with a dialog. It also checks that
 * a product coupon opens its product. The local where() lists the visible fragments and any dialog
 * text, so each failed requireNotNull says where the flow stopped. The helpers ticket, ticketRows
 * and pick come from the companions of the other test classes.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.StoreSearchRecyclerAdapter
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.index.StoreSearchFragment
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.all
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.rows
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.texts
import com.lanrivio.memberapp.features.memberinfo.MemberProfileJobsTest.Companion.pick
import com.lanrivio.memberapp.features.memberinfo.MemberTicketJobsTest.Companion.ticket
import com.lanrivio.memberapp.features.memberinfo.MemberTicketJobsTest.Companion.ticketRows
import com.lanrivio.memberapp.features.order.OrderItemFragment
import com.lanrivio.memberapp.features.order.OrderMenuFragment
import com.lanrivio.memberapp.features.order.OrderSelectFragment
import com.lanrivio.memberapp.features.order.OrderSettingFragment
import com.lanrivio.memberapp.features.order.serverTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Choosing tickets for the order being made (the wallet in selection mode, "1010"). */
@RunWith(RobolectricTestRunner::class)
class MemberOrderCouponJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }


    @Test
    fun choosesTicketsForTheOrderWithTheCashCouponMinimum() {
        val m = app.member("0912000081", "abc123", "20")
        val st = memberServer.server.state
        ticket(st, m, "CP001", -1, 20)
        ticket(st, m, "CP004", -1, 10)
        app.serverTime(10)
        app.start()
        app.logIn("0912000081", "abc123")
        // Lists the added, unhidden fragments by class name, plus the text of a dialog if one
        // shows, for the failure messages below.
        fun where() = app.fragments(app.activity.supportFragmentManager).filter { it.isAdded && !it.isHidden }.map { it.javaClass.simpleName } + listOfNotNull(app.dialogText())
        app.tap(app.activity.llOrder)
        // The order tab first shows OrderSelectFragment; its imageView_outside leads on to the
        // order settings.
        app.tap(requireNotNull(app.shown<OrderSelectFragment>()) { "no order select: ${where()}" }.view!!.findViewById(R.id.imageView_outside))
        var setting = requireNotNull(app.shown<OrderSettingFragment>()) { "no order setting: ${where()}" }
        app.tap(setting.view!!.findViewById(R.id.gSetStore))
        // More than one StoreSearchFragment can be added; the one for this flow is the one whose
        // parent is OrderFragment.
        val search = requireNotNull(app.fragments(app.activity.supportFragmentManager).filterIsInstance<StoreSearchFragment>()
            .firstOrNull { it.parentFragment is com.lanrivio.memberapp.features.order.OrderFragment }) { "no store search: ${where()}" }
        // Gives the store list time to load before its rows are read.
        app.settle(2_000)
        // Only lists backed by StoreSearchRecyclerAdapter hold store rows; the first row whose
        // texts include the store name is chosen.
        val storeRow = all<RecyclerView>(search.view).filter { it.adapter is StoreSearchRecyclerAdapter }
            .flatMap { rows(it) }.first { texts(it).contains("台北信義店") }
        app.tap(storeRow.findViewById(R.id.tvSelect))
        // The settings fragment is looked up again after the store search instead of reusing the
        // earlier reference.
        setting = requireNotNull(app.shown<OrderSettingFragment>()) { "no setting after store: ${where()}" }
        app.settle(2_000)
        app.tap(setting.view!!.findViewById(R.id.gSetTime))
        requireNotNull(app.dialog()) { "no time picker: ${where()}" }
        // With no indexes, pick leaves the time wheels where they open and only submits.
        pick(app)
        app.tap(setting.view!!.findViewById(R.id.tvStartOrder), 3_000)
        val menu = requireNotNull(app.shown<OrderMenuFragment>()) { "no menu: ${where()}" }
        app.tap(menu.view!!.findViewById(R.id.cdvTicket))
        val page = requireNotNull(app.shown<MemberCouponFragment>()) { "no wallet: ${where()}" }
        app.settle()
        var rows = ticketRows(app, page)
        // The product coupon is listed before the cash coupon.
        assertEquals(listOf("美式咖啡折20元", "30元折價券"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() })
        // the cash coupon needs 150 in the cart
        app.tap(rows[1].findViewById(R.id.parent_layout))
        // The cart is still empty here, so the 150 minimum is not met; the dialog text serves as
        // the assertion message.
        assertTrue(app.dialogText()!!, app.dialogText()!!.contains("30元折價券須滿150元才可以使用"))
        app.dialog()!!.dismiss()
        // While tickets are being chosen for an order, the type bar is hidden.
        assertEquals(View.GONE, page.view!!.findViewById<View>(R.id.gTypeBar).visibility)
        // a product coupon opens its product
        rows = ticketRows(app, page)
        app.tap(rows[0].findViewById(R.id.parent_layout))
        assertNotNull(app.shown<OrderItemFragment>())
    }
}
