/*
 * Checks how member level decides what the points, missions and ticket pages offer, and which
 * tickets each wallet page lists. A level "10" member is sent to the upgrade dialog or page
 * instead of the coupons and the referral mission. A level "20" member's seeded tickets are sorted
 * into the usable, used and expired pages. Tickets are seeded with ticket before the app starts,
 * and rows are read again with ticketRows after each page switch.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberActiveRecyclerAdapter
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.coupon.CouponFragment
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.rows
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.texts
import com.lanrivio.memberapp.features.memberinfo.MemberTicketJobsTest.Companion.ticket
import com.lanrivio.memberapp.features.memberinfo.MemberTicketJobsTest.Companion.ticketRows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.format.DateTimeFormatter

/** What the points, missions and ticket pages do by member level, and the ticket pages' filters. */
@RunWith(RobolectricTestRunner::class)
class MemberWalletRulesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }


    @Test
    fun aTemporaryMemberIsOfferedTheUpgradeInstead() {
        app.member("0912000071", "abc123", "10")
        app.start()
        val home = app.logIn("0912000071", "abc123")
        app.tap(home.gPointRecord)
        // For this member the second button opens a dialog, not the coupon page.
        app.tap(app.shown<MemberPointFragment>()!!.secondButton)
        assertNull(app.shown<CouponFragment>())
        app.tap(app.dialog()!!.findViewById(R.id.ivClose))
        app.tap(app.activity.llMemberInfo)

        app.tap(app.shown<MemberFragment>()!!.gMission)
        val page = app.shown<MemberActiveFragment>()!!
        var rows = rows(MemberAreaViews.listUsing<MemberActiveRecyclerAdapter>(page.view))
        // the referral mission asks for the upgrade first
        app.tap(rows[1].findViewById<android.view.View>(R.id.parent_layout) ?: rows[1])
        assertNotNull(app.dialog()!!.findViewById(R.id.upgrade))
        app.tap(app.dialog()!!.findViewById(R.id.ivClose))
        // the upgrade mission explains itself and leads to the upgrade page
        rows = rows(MemberAreaViews.listUsing<MemberActiveRecyclerAdapter>(page.view))
        // Row 0 is the upgrade mission.
        app.tap(rows[0].findViewById<android.view.View>(R.id.parent_layout) ?: rows[0])
        val dialog = app.dialog()!!
        assertEquals("立即升級", dialog.findViewById<TextView>(R.id.btn_action).text.toString())
        app.tap(dialog.findViewById(R.id.btn_action))
        assertNotNull(app.shown<MemberUpgradeFragment>())
    }

    @Test
    fun ticketPagesFilterByStateAndOnlyUsableTicketsOpen() {
        val m = app.member("0912000072", "abc123", "20")
        val st = memberServer.server.state
        ticket(st, m, "CP004", -3, 10)
        // Starts in two days, so it is listed but cannot open yet.
        val later = ticket(st, m, "CP001", 2, 20)
        // Used, and its end date is five days past.
        ticket(st, m, "CP002", -30, -5, used = true)
        app.start()
        val home = app.logIn("0912000072", "abc123")
        app.tap(home.gTicket)
        val page = app.shown<MemberCouponFragment>()!!
        val v = page.view!!
        // Both unused tickets count, including the one not yet started, and neither counts as
        // about to expire.
        assertEquals("我的票券 2", v.findViewById<TextView>(R.id.tvTicket).text.toString())
        assertEquals("即將失效票券 0", v.findViewById<TextView>(R.id.tvWillExpired).text.toString())
        var rows = ticketRows(app, page)
        assertEquals(listOf("美式咖啡折20元", "30元折價券"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() })
        // The row for the ticket not yet started shows its start date as yyyy/MM/dd followed by "
        // 起可使用".
        assertEquals(later.startOn.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 起可使用",
            rows[1].findViewById<TextView>(R.id.noUseText).text.toString())
        // a ticket not yet started does not open
        app.tap(rows[1].findViewById(R.id.parent_layout))
        // No activity was started by the tap.
        assertNull(MemberAreaViews.started(app))

        // a used ticket stays on the used page even after its end date
        app.tap(v.findViewById(R.id.member_coupon_used))
        rows = ticketRows(app, page)
        assertEquals(listOf("單品9折券"), rows.map { it.findViewById<TextView>(R.id.name).text.toString() })
        assertTrue(texts(rows[0]).contains("已使用"))
        app.tap(v.findViewById(R.id.member_coupon_expired))
        // The expired page is empty and shows the empty-list text instead.
        assertEquals(emptyList<Any>(), ticketRows(app, page))
        assertTrue(texts(v).contains("目前沒有可使用的優惠券"))
    }
}
