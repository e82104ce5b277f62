/*
 * Two tests cover the points history screen and the missions screen. The first seeds ledger
 * entries for this month and for two months back, plus two expiry batches. It then reads the
 * six-month pager: the header totals, the rows of each month's page, and where the page's two
 * buttons lead. The second sets the member's referral count, checks the mission rows, and follows
 * the referral mission through its dialog to the share chooser. pointRows and pointPage read
 * whichever page the ViewPager currently shows, through MemberAreaViews.page.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberActiveRecyclerAdapter
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.coupon.CouponFragment
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.all
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.rows
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.texts
import com.lanrivio.memberapp.features.setting.PointDescriptionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Batch
import stubserver.PointEntry
import java.time.format.DateTimeFormatter

/** Points history and missions. */
@RunWith(RobolectricTestRunner::class)
class MemberPointsJobsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }


    /** The rows' texts on the points page showing now. */
    private fun pointRows(vp: ViewPager): List<List<String>> {
        val page = pointPage(vp)
        // A hidden list means the page is showing its empty message, so no rows are reported.
        if (!page.recyclerView.isShown) return emptyList()
        return rows(page.recyclerView).map { texts(it) }
    }

    /**
     * The cast fails with a ClassCastException if the current page is some other view.
     */
    private fun pointPage(vp: ViewPager) = MemberAreaViews.page(vp) as MemberPointContentPageView

    @Test
    fun showsMonthsTotalsAndRowsAndItsLinks() {
        val m = app.member("0912000011", "abc123", "20")
        val st = memberServer.server.state
        val now = st.now()
        // Pinning entries to the first of the month at fixed hours keeps them on the current
        // month's page whatever day the test runs, and fixes their order.
        val first = now.withDayOfMonth(1)
        m.ledger += PointEntry(first.withHour(9), "消費", "線上點餐", 120)
        m.ledger += PointEntry(first.withHour(11), "點數兌換", "30元折價券 x1", -100)
        m.ledger += PointEntry(first.minusMonths(2).withHour(10), "消費", "門市消費", 45)
        // The batches add up to 65, as do the ledger entries (120 − 100 + 45), matching "目前點數：65".
        // The batch ending in 3 days supplies the expiring 45 and its date.
        m.batches += Batch(20, st.today().plusDays(300))
        m.batches += Batch(45, st.today().plusDays(3))
        app.start()
        val home = app.logIn("0912000011", "abc123")
        app.tap(home.gPointRecord)
        val page = app.shown<MemberPointFragment>()!!
        val v = page.view!!
        val vp = v.findViewById<ViewPager>(R.id.view_pager)
        // this month and the five before it
        val months = (0..5).map { "${now.minusMonths(it.toLong()).monthValue}月" }
        assertEquals(months, (0 until 6).map { vp.adapter!!.getPageTitle(it).toString() })
        assertEquals("目前點數：65", v.findViewById<TextView>(R.id.member_point).text.toString())
        assertEquals("即將到期點數：45", v.findViewById<TextView>(R.id.member_expired_point).text.toString())
        assertEquals("點數到期日：" + st.today().plusDays(3).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")),
            v.findViewById<TextView>(R.id.member_expired_date_of_point).text.toString())
        val rows = pointRows(vp)
        // Only this month's two entries appear, newest first: the 11:00 redemption comes before
        // the 9:00 purchase, each with a signed amount.
        assertEquals(2, rows.size)
        assertTrue(rows[0].toString(), rows[0].containsAll(listOf("點數兌換", "30元折價券 x1", "-100點")))
        assertTrue(rows[1].toString(), rows[1].containsAll(listOf("消費", "線上點餐", "+120點")))
        // last month is empty
        vp.currentItem = 1
        app.settle()
        assertEquals("您目前沒有點數紀錄\n歡迎來SunnyDiner門市消費積點喔", pointPage(vp).textReload.text.toString())
        vp.currentItem = 2
        app.settle()
        assertTrue(pointRows(vp)[0].contains("+45點"))

        app.tap(page.firstButton)
        assertNotNull(app.shown<PointDescriptionFragment>())
        // Back from the description, the second button is expected to open CouponFragment.
        app.tap(app.shown<PointDescriptionFragment>()!!.view!!.findViewById(R.id.llBack))
        app.tap(app.shown<MemberPointFragment>()!!.secondButton)
        assertNotNull(app.shown<CouponFragment>())
    }

    @Test
    fun listsMissionsAndSharesTheReferralCode() {
        // A referral count of 3 is what the referral row shows as "已推薦3人".
        val m = app.member("0912000012", "abc123", "20").apply { referredCount = 3 }
        app.start()
        val home = app.logIn("0912000012", "abc123")
        app.tap(home.gMission)
        val page = app.shown<MemberActiveFragment>()!!
        val list = MemberAreaViews.listUsing<MemberActiveRecyclerAdapter>(page.view)
        val rows = rows(list)
        // The three missions come in this order, and the upgrade mission's finished mark is
        // visible for this level "20" member.
        assertEquals(listOf("升級饗樂會員", "推薦好友", "首次線上點餐"), rows.map { it.findViewById<TextView>(R.id.text_title).text.toString() })
        assertEquals("已推薦3人 / 推薦上限10人", rows[1].findViewById<TextView>(R.id.tvSP).text.toString())
        assertEquals("贈50點", rows[1].findViewById<TextView>(R.id.text_point).text.toString())
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.active_finish).visibility)
        // Falls back to tapping the row itself when it has no parent_layout.
        app.tap(rows[1].findViewById<android.view.View>(R.id.parent_layout) ?: rows[1])
        val dialog = app.dialog()!!
        assertEquals("推薦碼" + m.referralCode, dialog.findViewById<TextView>(R.id.member_require_code).text.toString())
        app.tap(dialog.findViewById(R.id.btn_action))
        // The share goes through a chooser, and the actual share intent is its EXTRA_INTENT, whose
        // text must carry the referral code.
        val chooser = MemberAreaViews.started(app)!!
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(m.referralCode))
    }
}
