/*
 * Builds the coupon picker and upgrade activities directly rather than reaching them through the
 * shell. The member gets three tickets on the stub server, the OrderTicket api loads them for a
 * store, and the result goes into StaticData.couponData, which the picker lists. Picking a coupon
 * shows up in StaticData.orderData.couponUsedList. tapDialogTexts finds a text view in the showing
 * dialog and taps it.
 */
package com.lanrivio.memberapp.features.common

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.api.await
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.main.startShell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnstartedActivitiesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /** Gives the member a ticket of the catalogue's coupon [code], as an exchange does. */
    private fun ticket(member: stubserver.Member, code: String) = synchronized(memberServer.server.state) {
        // Runs inside synchronized on the same state object, which is also how the other tests
        // touch the state.
        val st = memberServer.server.state
        // first throws if the seed has no coupon with this code.
        val c = st.seed.coupons.first { it.get("code").asString == code }
        // Each ticket gets a fresh id and code and is valid from today to today plus 29 days.
        member.tickets += stubserver.Ticket(st.nextId(), st.ticketCode(), c, st.now(), st.today(), st.today().plusDays(29))
    }

    @Test
    fun theCashCouponPickerAndTheUpgradePageWorkAndClose() {
        val member = app.member("0911555666", "abc123")
        ticket(member, "CP001")   // 30 off from 150
        ticket(member, "CP007")   // 20 off from 0
        ticket(member, "CP003")   // not a cash coupon
        app.startShell()
        app.logIn("0911555666", "abc123")
        // the order screens load the member's order tickets for the chosen store
        val store = memberServer.server.state.seed.stores.first().code
        val (outcome, response) = ApiCaller(OrderTicket()).setRequest(OrderTicket.Request(store, "")).await<OrderTicket.Response>()
        assertEquals("success", outcome)
        StaticData.couponData = (response as OrderTicket.Response).data

        val controller = Robolectric.buildActivity(DiscountCouponActivity::class.java,
            Intent(MyApp.instance, DiscountCouponActivity::class.java)).setup()
        val picker = controller.get()
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        app.settle(300)
        fun row(name: String): View = (0 until list.childCount).map { list.getChildAt(it) }
            .first { name in app.texts(it) }
        // Three tickets were given but only the two cash coupons are listed.
        assertEquals("only cash coupons", 2, list.adapter!!.itemCount)

        // Taps the row's parent_layout if it has one, otherwise the row itself.
        app.tap(row("30元折價券").findViewById<View>(R.id.parent_layout) ?: row("30元折價券"))
        // The order is empty, so the 150 minimum is not met: a dialog explains this and nothing is
        // selected.
        assertTrue(app.dialogText()!!.contains("無法使用此券\n30元折價券須滿150元才可以使用"))
        assertTrue(StaticData.orderData.couponUsedList.isEmpty())
        app.tapDialogTexts("確定")

        app.tap(row("新品嚐鮮券").findViewById<View>(R.id.parent_layout) ?: row("新品嚐鮮券"))
        // The 20-off coupon has a minimum of 0, so one tap selects it and marks the row 已選取.
        assertEquals(1, StaticData.orderData.couponUsedList.size)
        assertTrue("已選取" in app.texts(row("新品嚐鮮券")))
        // A second tap on the selected row deselects it.
        app.tap(row("新品嚐鮮券").findViewById<View>(R.id.parent_layout) ?: row("新品嚐鮮券"))
        assertTrue(StaticData.orderData.couponUsedList.isEmpty())
        picker.findViewById<View>(R.id.btn_done).performClick()
        assertTrue(picker.isFinishing)
        // Done finishes the picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java).setup().get()
        upgrade.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(upgrade.isFinishing)
    }
}

/** Taps the showing dialog's view whose text is [text]. */
fun AppDriver.tapDialogTexts(text: String) {
    // Depth-first search: returns the first TextView whose text equals text exactly, or null if
    // none matches.
    fun find(v: View): View? = when {
        v is android.widget.TextView && v.text.toString() == text -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    // requireNotNull fails the test if no dialog is showing.
    tap(find(requireNotNull(dialog()).window!!.decorView))
}
