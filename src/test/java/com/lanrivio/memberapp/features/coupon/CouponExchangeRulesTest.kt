/*
 * Checks the coupon exchange flow against the stub member server, from the catalogue's quantity
 * steppers to the confirmation page and the alerts it raises. Each test opens the catalogue for a
 * new member holding 1000 points. It then picks quantities and confirms. Between steps it changes
 * the server's shared state (stock, the seeded coupons, the server itself) so that a later confirm
 * meets a new condition. It asserts both the dialog text the app shows and what the server
 * recorded, meaning tickets issued and points left.
 */
package com.lanrivio.memberapp.features.coupon

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import com.lanrivio.memberapp.features.memberinfo.MemberFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CouponExchangeRulesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Lazy, so the driver is first built inside a test, after the rule has set up its server, and
     * not when the class is constructed.
     */
    private val app by lazy { AppDriver(memberServer.server) }
    /**
     * A getter and not a stored value, so each use reads the server's state object as it is now.
     */
    private val state get() = memberServer.server.state

    /**
     * Switches the catalogue to the tab at index, where 0, 1 and 2 are the three groups asserted
     * in the first test, and passes 300 to tap for each switch.
     */
    private fun showGroup(page: CouponFragment, index: Int) {
        app.tap(page.requireView().findViewById<TabLayout>(R.id.tl).getTabAt(index)!!.view, 300)
    }

    /**
     * The row is looked up again before every tap, so each press reaches whatever view the list
     * has bound to that coupon name at that moment.
     */
    private fun press(page: CouponFragment, name: String, button: Int, times: Int = 1) =
        repeat(times) { app.tap(app.couponRow(page, name).findViewById(button), 50) }

    private fun count(page: CouponFragment, name: String) =
        app.couponRow(page, name).findViewById<TextView>(R.id.count).text.toString()

    private fun chosen(page: CouponFragment) =
        page.requireView().findViewById<TextView>(R.id.text_change_count).text.toString()

    /**
     * Needs the confirmation page on screen and fails otherwise; taps its confirm area and returns
     * the text of the alert that follows, or null if none shows.
     */
    private fun confirm(): String? {
        val change = requireNotNull(app.shown<CouponChangeFragment>())
        app.tap(change.requireView().findViewById(R.id.layout_change_confirm))
        return app.alertText()
    }

    @Test
    fun catalogueGroupsLimitsCountsAndKeepsTheChoiceBetweenVisits() {
        // A var because the test later leaves the page and picks up the fresh catalogue fragment
        // the app creates on return.
        var coupons = app.openExchange("0922000111", 1000)
        val tabs = coupons.requireView().findViewById<TabLayout>(R.id.tl)
        assertEquals(listOf("折價券", "兌換券", "限量兌換"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        press(coupons, "30元折價券", R.id.add, 10)
        // Ten presses leave the count at 9, so the stepper stops there; one minus then gives 8.
        assertEquals("9", count(coupons, "30元折價券"))
        press(coupons, "30元折價券", R.id.minus)
        assertEquals("8", count(coupons, "30元折價券"))

        showGroup(coupons, 2)
        val limited = app.couponRow(coupons, "經典牛肉堡兌換券")
        assertEquals(View.VISIBLE, limited.findViewById<View>(R.id.limit).visibility)
        press(coupons, "經典牛肉堡兌換券", R.id.add, 2)
        // The limited voucher shows its limit marker, and two presses leave its count at 1.
        assertEquals("1", count(coupons, "經典牛肉堡兌換券"))
        val later = app.couponRow(coupons, "新品嚐鮮券")
        assertEquals("即將開放兌換", later.findViewById<TextView>(R.id.notExchangeText).text.toString())
        assertFalse(later.findViewById<View>(R.id.add).isEnabled)
        // The total counts every group: 8 discount coupons plus 1 limited voucher gives 9.
        assertEquals("共選擇9張兌換券", chosen(coupons))

        // back to the member home and in again: the choice is still there
        app.tap(app.activity.llMemberInfo)
        val home = requireNotNull(app.shown<MemberFragment>())
        app.tap(home.gPointChange)
        // Waits for a different CouponFragment instance than the one left behind, with rows
        // already loaded, so the checks below read the new page and not the old one.
        assertTrue(app.waitFor { app.shown<CouponFragment>()?.let { it !== coupons && app.couponRows(it).isNotEmpty() } == true })
        coupons = app.shown<CouponFragment>()!!
        assertEquals("8", count(coupons, "30元折價券"))
        assertEquals("共選擇9張兌換券", chosen(coupons))
    }

    @Test
    fun confirmRefusesShortPointsThenUsedUpThenWithdrawnItems() {
        val coupons = app.openExchange("0922000222", 1000)
        press(coupons, "30元折價券", R.id.add, 9)
        showGroup(coupons, 2)
        press(coupons, "經典牛肉堡兌換券", R.id.add)
        app.tap(coupons.requireView().findViewById(R.id.coupon_change))
        // The third test shows the 30元 coupon costs 100 points (1000 falls to 900), so 9 × 100 =
        // 900, and the limited voucher supplies the other 300 of 1,200.
        assertEquals("使用 1,200 點", app.shown<CouponChangeFragment>()!!.requireView()
            .findViewById<TextView>(R.id.text_change_point_total).text.toString())
        // 1,200 wanted against 1,000 held leaves the member 200 short; the alert's negative button
        // leads to the point missions.
        assertEquals("點數不足200點，完成集點任務獲得更多點數，或調整票券數量繼續兌換。", confirm())
        assertEquals("集點任務", app.alert()!!.findViewById<TextView>(android.R.id.button2)!!.text.toString())
        app.tapAlert(DialogInterface.BUTTON_POSITIVE)

        // someone else takes the last limited tickets; back on the catalogue it shows as used up
        synchronized(state) { state.stock["CP005"] = 0 }
        // With CP005's stock now 0, going back reloads the catalogue. Confirming the same choice
        // must then be refused as used up.
        app.tap(app.shown<CouponChangeFragment>()!!.requireView().findViewById(R.id.layout_back))
        val again = app.shown<CouponFragment>()!!
        assertTrue(app.waitFor { app.couponRows(again).isNotEmpty() })
        app.tap(again.requireView().findViewById(R.id.coupon_change))
        // This refusal comes before the expiry check below, because CP001 is still valid at this
        // point.
        assertEquals("兌換商品含有已兌換完商品，請重新調整", confirm())
        app.tapAlert(DialogInterface.BUTTON_POSITIVE)

        // the catalogue withdraws the discount coupon: it counts as expired
        synchronized(state) { state.seed.coupons.first { it.get("code").asString == "CP001" }.addProperty("exchangeUntilDays", -1) }
        // With CP001's exchange window set one day into the past, the next confirm reports an
        // expired item instead.
        app.tap(app.shown<CouponChangeFragment>()!!.requireView().findViewById(R.id.layout_back))
        assertTrue(app.waitFor { app.shown<CouponFragment>()?.let { app.couponRows(it).isNotEmpty() } == true })
        app.tap(app.shown<CouponFragment>()!!.requireView().findViewById(R.id.coupon_change))
        assertEquals("兌換商品含有已過期商品，請重新調整", confirm())
        // None of the three refused confirms issued a ticket.
        assertTrue(state.memberByMobile("0922000222")!!.tickets.isEmpty())
    }

    @Test
    fun aPartialExchangeListsWhatFailedAndChargesOnlyWhatWasGiven() {
        val coupons = app.openExchange("0922000333", 1000)
        press(coupons, "30元折價券", R.id.add)
        showGroup(coupons, 2)
        press(coupons, "經典牛肉堡兌換券", R.id.add)
        app.tap(coupons.requireView().findViewById(R.id.coupon_change))

        // no connection: the exchange may or may not have gone through
        val port = memberServer.server.baseUrl!!.substringAfterLast(":").toInt()
        memberServer.server.stop()
        // Confirm still shows the list of what will be exchanged; the request goes out only when
        // the list's positive button is tapped.
        assertTrue(confirm()!!.contains("兌換內容清單"))
        app.tapAlert(DialogInterface.BUTTON_POSITIVE)
        // With the server down, the request fails. The error tells the member to check the ticket
        // box, since the exchange may or may not have gone through. The long wait allows for the
        // connection attempt to give up.
        assertTrue(app.waitFor(30_000) { app.alertText() == "發生錯誤，請至票券匣確認是否兌換成功，或確認網路狀態，並再試一次" })
        app.tapAlert(DialogInterface.BUTTON_POSITIVE)
        memberServer.server.start(port)

        // the last limited tickets go to someone else between the list and the exchange
        synchronized(state) { state.stock["CP005"] = 0 }
        // The server is back, but CP005 now has no stock, so only part of the choice can be given.
        assertTrue(confirm()!!.contains("兌換內容清單"))
        app.tapAlert(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.waitFor(30_000) { app.alertText()?.contains("兌換失敗清單") == true })
        val failed = app.alertText()!!
        // The failure list names only the limited voucher, once, and does not mention the discount
        // coupon that went through.
        assertTrue(failed, failed.contains("經典牛肉堡兌換券") && failed.contains("失敗 x1") && !failed.contains("30元折價券"))
        // 100 is the point cost of the one coupon that was given.
        assertTrue(failed, failed.contains("100"))
        val m = state.memberByMobile("0922000333")!!
        assertEquals(listOf("30元折價券"), m.tickets.map { it.coupon.get("name").asString })
        // Points fall only by that coupon's 100: 1000 − 100 = 900.
        assertEquals(900, m.points(state.today()))
        app.tapAlert(DialogInterface.BUTTON_POSITIVE)
        // Dismissing the failure list leads to the member's coupon page.
        assertTrue(app.waitFor { app.shown<MemberCouponFragment>() != null })
    }
}
