/*
 * Logs a member in and opens four items of the index tab's gear menu one after another: Q&A, the
 * point description, the member terms and the level description. Each page is found with shown,
 * checked through its views and texts, and closed with its back button before the next item is
 * opened. Items are chosen by their position in the dialog's list, so the test depends on the
 * order of the menu entries.
 */
package com.lanrivio.memberapp.features.setting

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.QARecyclerAdapter
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.index.AdFragment
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.all
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.rows
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.texts
import com.lanrivio.memberapp.features.memberinfo.MemberUpgradeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Q&A, the point and level descriptions and the member terms, from the index gear menu. */
@RunWith(RobolectricTestRunner::class)
class SettingJobsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Lazy, so the driver is built on first use inside the test, once the rule has set up its
     * server.
     */
    private val app by lazy { AppDriver(memberServer.server) }


    /** Opens the gear menu's item [which] on the index tab. */
    private fun menu(which: Int) {
        app.tap(app.activity.llLanrivioIndex)
        app.tap(app.shown<AdFragment>()!!.setting)
        // The cast fails the test if the gear opens anything other than an AppCompat AlertDialog.
        val dialog = app.dialog() as androidx.appcompat.app.AlertDialog
        // Passes the position as both the clicked position and the item id, just as a tap on that
        // row of the list would.
        dialog.listView.performItemClick(null, which, which.toLong())
        // Lets the page opened by the item finish appearing before the caller looks it up.
        app.settle()
    }

    /**
     * Fails the test if the page has no view; each page opened from the menu has its own llBack.
     */
    private fun back(page: com.lanrivio.memberapp.HeaderBaseFragment) = app.tap(page.view!!.findViewById(R.id.llBack))

    @Test
    fun showsQaPointAndLevelDescriptionsAndTerms() {
        app.member("0912000041", "abc123", "10")
        app.start()
        app.logIn("0912000041", "abc123")

        menu(1)
        val qa = app.shown<QAFragment>()!!
        val vp = qa.view!!.findViewById<ViewPager>(R.id.vpMenu)
        // Reads every page title from the pager's adapter, so this also checks that there are
        // exactly three tabs and their order.
        assertEquals(listOf("會員", "點數", "點餐"), (0 until vp.adapter!!.count).map { vp.adapter!!.getPageTitle(it).toString() })
        // Several lists with a QARecyclerAdapter can exist inside the pager; isShown selects the
        // one on the visible tab.
        val list = all<RecyclerView>(qa.view).first { it.adapter is QARecyclerAdapter && it.isShown }
        // The second row starts collapsed, with its answer hidden.
        var row = rows(list)[1]
        assertEquals(View.GONE, row.findViewById<View>(R.id.answer_layout).visibility)
        app.tap(row.findViewById(R.id.question_layout))
        // The row is looked up again after the tap, so the checks read the list as it stands once
        // the tap has been handled.
        row = rows(list)[1]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.answer_layout).visibility)
        assertEquals("於登入頁點選「忘記密碼」，以簡訊驗證後重新設定。", row.findViewById<TextView>(R.id.ans_content).text.toString())
        back(qa)

        menu(2)
        val points = app.shown<PointDescriptionFragment>()!!
        assertTrue(texts(points.view).contains("如何獲得點數"))
        back(points)

        // The terms are opened before the level page because the level page's upgrade button
        // leaves for another page instead of ending with a back tap.
        menu(4)
        val terms = app.shown<MemberTermsFragment>()!!
        assertTrue(texts(terms.view).any { it.contains("一、加入會員") })
        // Opened from the menu, the terms page hides its agree button and shows a back button.
        assertEquals(View.GONE, terms.view!!.findViewById<View>(R.id.btnAgree).visibility)
        assertEquals(View.VISIBLE, terms.view!!.findViewById<View>(R.id.llBack).visibility)
        back(terms)

        menu(3)
        val level = app.shown<LevelDescriptionFragment>()!!
        assertTrue(level.view!!.findViewById<TextView>(R.id.text_level_description).text.contains("饗樂會員"))
        // The upgrade button on the level description leads to MemberUpgradeFragment.
        app.tap(level.view!!.findViewById(R.id.btn_upgrade))
        assertNotNull(app.shown<MemberUpgradeFragment>())

    }
}
