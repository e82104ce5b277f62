/*
 * Checks the notifications tab against the stub server: the unread dot on the bottom bar, the
 * list's store tabs, and an event's detail with its share and mission buttons. It also checks that
 * events not shown are refused and that a page torn down while its request is in flight stays
 * quiet. currentRows reads the first list on the pager page showing now, so it is called again
 * after every tab switch.
 */
package com.lanrivio.memberapp.features.notification

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.main.startShell
import com.lanrivio.memberapp.features.memberinfo.MemberActiveFragment
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.all
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.rows
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The notifications tab: the list's tabs, the unread dot, a detail. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }


    private fun currentRows(list: NotificationListFragment): List<View> {
        val vp = list.view!!.findViewById<ViewPager>(R.id.view_pager)
        val page = MemberAreaViews.page(vp)
        // Only the first list on the current page is read.
        return rows(all<RecyclerView>(page).first())
    }

    @Test
    fun listsEventsByTabAndShowsADetail() {
        app.member("0912000031", "abc123", "20")
        app.start()
        app.logIn("0912000031", "abc123")
        app.tap(app.activity.llLanrivioIndex)
        app.settle()
        // The dot shows once the index tab has settled and is cleared when the notifications tab
        // opens.
        assertEquals(View.VISIBLE, app.activity.newNotification.visibility)
        app.tap(app.activity.llNotification)
        assertEquals(View.GONE, app.activity.newNotification.visibility)
        val list = app.shown<NotificationListFragment>()!!
        // Each row is compared by its last text.
        assertEquals(listOf("會員生日禮"), currentRows(list).map { texts(it).last() })
        app.tap(list.view!!.findViewById(R.id.itemOneStore))
        assertEquals(listOf("信義店 滿500享9折"), currentRows(list).map { texts(it).last() })
        app.tap(list.view!!.findViewById(R.id.itemAllStore))
        val rows = currentRows(list)
        assertEquals(listOf("推薦好友 雙方各得50點"), rows.map { texts(it).last() })

        app.tap(rows[0].findViewById(R.id.llParent))
        val detail = app.shown<NotificationDetailFragment>()!!
        val v = detail.view!!
        assertEquals("熱門活動(全門市活動)", v.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("推薦好友 雙方各得50點", detail.tvNotification!!.text.toString())
        // The event's time is five days before the server's today, formatted with Fmt.SLASH.
        assertEquals(memberServer.server.state.day(-5).format(stubserver.Fmt.SLASH), detail.tvTime!!.text.toString())
        // The body reaches the WebView through loadDataWithBaseURL and is read back from the
        // shadow.
        assertTrue(shadowOf(v.findViewById<WebView>(R.id.web_view)).lastLoadDataWithBaseURL.data.contains("雙方各得50點"))
        app.tap(v.findViewById(R.id.ivRightButton1))
        // The share intent is wrapped: the started intent carries the real one under EXTRA_INTENT,
        // as a chooser intent does.
        val shared = MemberAreaViews.started(app)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("LanriVio_推薦好友 雙方各得50點\n一起來集點", shared.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(View.VISIBLE, detail.btnMission!!.visibility)
        app.tap(detail.btnMission)
        assertNotNull(app.shown<MemberActiveFragment>())
    }

    @Test
    fun anEventThatIsNotShownSaysItDoesNotExist() {
        app.start()
        app.tap(app.activity.llNotification)
        val list = app.shown<NotificationListFragment>()!!
        // event 4 has ended, event 99 never was
        for (id in listOf(4L, 99L)) {
            // showDetail is called with the id directly, not through a row.
            list.showDetail(id)
            app.settle()
            assertEquals("活動內容不存在", app.dialogText())
            app.tapDialog()
            assertNotNull(app.shown<NotificationListFragment>())
        }
    }

    @Test
    fun closingTheAppBeforeTheListAnswersIsQuiet() {
        val main = app.startShell()
        app.tap(app.activity.llNotification, settleMillis = 100)
        // The shell activity is torn down while the list's request, given only 100 ms to settle,
        // is still pending.
        main.pause().stop().destroy()
        app.settle()   // the list's answer arrives after its page has gone
    }
}
