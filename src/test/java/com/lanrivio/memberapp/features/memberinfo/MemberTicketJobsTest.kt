/*
 * Seeds tickets on the stub server, then checks the ticket wallet's three pages and the coupon
 * detail through the app. ticket writes straight into the server's member, so it must run before
 * the app starts and logs in. ticketRows reads the rows of whichever wallet page the pager shows
 * now, so it is called again after each page switch. Tapping a usable ticket or coupon only
 * records an intent, which each test builds into the activity itself to read its views.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.CouponRecyclerAdapter
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.coupon.CouponFragment
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.all
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.rows
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.Member
import stubserver.State
import stubserver.Ticket

/** The ticket wallet and the coupon detail. */
@RunWith(RobolectricTestRunner::class)
class MemberTicketJobsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }


    companion object {
        /** Gives [m] a ticket of the seed coupon [code], valid from [startDays] to [endDays] from today. */
        fun ticket(st: State, m: Member, code: String, startDays: Long, endDays: Long, used: Boolean = false): Ticket {
            // Throws if the seed has no coupon with this code.
            val c = st.seed.coupons.first { it.get("code").asString == code }
            // Dates are relative to today, so startDays -1 and endDays 3 give a ticket that began
            // yesterday and ends in three days. A used ticket gets a usedAt of one day ago, and
            // every ticket is added to the member's tickets.
            return Ticket(st.nextId(), st.ticketCode(), c, st.now().minusDays(40), st.today().plusDays(startDays), st.today().plusDays(endDays))
                .also { if (used) it.usedAt = st.now().minusDays(1); m.tickets += it }
        }

        /** The ticket rows' texts on the wallet page showing now. */
        fun ticketRows(app: AppDriver, page: MemberCouponFragment): List<View> {
            val vp = page.view!!.findViewById<ViewPager>(R.id.view_pager)
            val current = MemberAreaViews.page(vp)
            // Only the first list on the current page is read.
            return rows(all<RecyclerView>(current).first())
        }
    }

    @Test
    fun showsTheThreePagesAndUsesATicketWithItsQrCode() {
        val m = app.member("0912000021", "abc123", "20")
        val st = memberServer.server.state
        // This ticket is usable now and ends in three days, and it alone is counted in both the
        // ticket label and the about-to-expire label. The other two tickets are used and expired.
        val offline = ticket(st, m, "CP006", -1, 3)
        ticket(st, m, "CP001", -10, 20, used = true)
        ticket(st, m, "CP003", -40, -1)
        app.start()
        val home = app.logIn("0912000021", "abc123")
        app.tap(home.gTicket)
        val page = app.shown<MemberCouponFragment>()!!
        val v = page.view!!
        assertEquals("我的票券 1", v.findViewById<TextView>(R.id.tvTicket).text.toString())
        assertEquals("即將失效票券 1", v.findViewById<TextView>(R.id.tvWillExpired).text.toString())
        var rows = ticketRows(app, page)
        assertEquals(1, rows.size)
        assertTrue(texts(rows[0]).contains("門市飲料升級券"))

        app.tap(rows[0].findViewById(R.id.parent_layout))
        val intent = MemberAreaViews.started(app)!!
        assertEquals(MemberCouponUseActivity::class.java.name, intent.component!!.className)
        // The recorded intent is turned into the use activity with Robolectric, since the tap does
        // not open it.
        val use = Robolectric.buildActivity(MemberCouponUseActivity::class.java, intent).setup().get()
        app.settle(300)
        assertEquals("門市飲料升級券", use.tvName.text.toString())
        assertTrue(use.tvDescription.text.toString().contains("升級為大杯"))
        assertEquals(View.VISIBLE, use.ivQRCode.visibility)
        assertNotNull(use.ivQRCode.drawable)
        // The activity carries the tapped ticket's own code.
        assertEquals(offline.code, use.ticketData!!.ticketCode)

        // The used and expired pages show the CP001 and CP003 tickets respectively.
        app.tap(v.findViewById(R.id.member_coupon_used))
        rows = ticketRows(app, page)
        assertTrue(texts(rows[0]).contains("30元折價券"))
        assertEquals("已兌換之票券將保留三個月，三個月過後將清空已兌換票匣", v.findViewById<TextView>(R.id.tvTip).text.toString())
        app.tap(v.findViewById(R.id.member_coupon_expired))
        rows = ticketRows(app, page)
        assertTrue(texts(rows[0]).contains("薯條(中)兌換券"))
    }

    @Test
    fun showsACouponsDetail() {
        app.member("0912000022", "abc123", "20")
        app.start()
        val home = app.logIn("0912000022", "abc123")
        app.tap(home.gPointChange)
        val coupons = app.shown<CouponFragment>()!!
        // Takes the first shown list that uses the coupon adapter, skipping any other or hidden
        // lists.
        val list = all<RecyclerView>(coupons.view).first { it.adapter is CouponRecyclerAdapter && it.isShown }
        val first = rows(list).first()
        app.tap(first)
        val intent = MemberAreaViews.started(app)!!
        val detail = Robolectric.buildActivity(MemberCouponChangeActivity::class.java, intent).setup().get()
        assertEquals("30元折價券", detail.tvName.text.toString())
        assertEquals("使用期限：兌換後30天內有效", detail.tvUseDateText.text.toString())
        assertTrue(detail.tvExpiredAt.text.toString().startsWith("兌換期限："))
        assertEquals("每筆訂單限用一張。", detail.tvDescription.text.toString().trim())
        app.tap(detail.ivClose)
        // The close button finishes the detail activity.
        assertTrue(detail.isFinishing)
    }
}
