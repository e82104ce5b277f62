/*
 * Exchanges points for coupons through the member pages. It opens the exchange screen for a member
 * with 500 points, adds the 30元 coupon twice and confirms the list alert. It then waits on the
 * stub server until two tickets exist. Last it checks that the app moved to the wallet with the
 * new balance and an emptied cart.
 */
package com.lanrivio.memberapp.features.coupon

import android.content.DialogInterface
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Exchanging points for coupons: the confirm list, the exchange, the wallet after it. */
@RunWith(RobolectricTestRunner::class)
class CouponExchangeJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun exchangesPointsForTicketsThatTheWalletThenShows() {
        val coupons = app.openExchange("0922333444", 500)
        app.tap(app.couponRow(coupons, "30元折價券").findViewById(R.id.add))
        app.tap(app.couponRow(coupons, "30元折價券").findViewById(R.id.add))
        assertEquals("共選擇2張兌換券", coupons.requireView().findViewById<TextView>(R.id.text_change_count).text.toString())

        app.tap(coupons.requireView().findViewById(R.id.coupon_change))
        val change = requireNotNull(app.shown<CouponChangeFragment>())
        // The two coupons cost 200 points in total.
        assertEquals("使用 200 點", change.requireView().findViewById<TextView>(R.id.text_change_point_total).text.toString())
        app.tap(change.requireView().findViewById(R.id.layout_change_confirm))
        assertTrue(app.alertText()!!.contains("兌換內容清單"))
        app.tapAlert(DialogInterface.BUTTON_POSITIVE)

        val m = memberServer.server.state.memberByMobile("0922333444")!!
        // The exchange finishes asynchronously, so this waits up to 30 s on the server state for
        // both tickets.
        assertTrue(app.waitFor(30_000) { m.tickets.size == 2 })
        // 500 − 200 = 300 points left on the server.
        assertEquals(300, m.points(memberServer.server.state.today()))
        // The current alert text is the failure message, so a stuck flow shows what it is showing.
        assertTrue("${app.alertText()}", app.waitFor { app.shown<MemberCouponFragment>() != null })
        // The app's copy of the member carries the same 300 balance.
        assertEquals(300, MyApp.instance.loginManager.userInfo!!.totalBonus)
        assertTrue(MyApp.instance.loginManager.couponCar.isEmpty())
        app.settle()
        val wallet = app.texts(app.shown<MemberCouponFragment>()!!.requireView())
        // The wallet lists the 30元 coupon once per ticket, twice here.
        assertEquals(2, wallet.count { it == "30元折價券" })
    }
}
