/*
 * Exercises MainActivity's bottom tab bar: the teaching pages that hold the tabs for a new user,
 * the page each tab opens, and the guards that stop or delay a tab change. Those guards are an
 * order in progress, an open registration or upgrade, and a second tap within 800 ms. Pages are
 * read from vpMain.currentItem; the assertions tie 0 to the member tab, 1 to order, 2 to the
 * index, 5 to the menu and 6 to call-us. asking finds a shown alert by a text in its view tree,
 * taking the last such match among Robolectric's shown dialogs.
 */
package com.lanrivio.memberapp.features.main

import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.index.AdFragment
import com.lanrivio.memberapp.features.index.OrderTeachingFragment
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberRegInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberUpgradeFragment
import com.lanrivio.memberapp.features.index.TeachingFragment
import com.lanrivio.memberapp.features.memberinfo.MemberLoginFragment
import com.lanrivio.memberapp.features.menu.MenuFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellTabsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun theTeachingPagesComeFirstThenEveryTabOpensItsPage() {
        // seen = false leaves both teaching flags unset, so the teaching pages come up.
        app.startShell(seen = false)
        val main = app.activity
        val teaching = requireNotNull(app.shown<TeachingFragment>()) { "a new user starts on the teaching pages" }
        app.tap(main.llMemberInfo)
        // While the teaching pages show, the member tap is ignored and the pager stays on page 2.
        assertEquals("tabs wait for the teaching pages", 2, main.vpMain.currentItem)

        val pager = teaching.requireView().findViewById<ViewPager>(R.id.view_pager)
        // Jumps the teaching pager straight to its last page before the start button is tapped.
        pager.currentItem = pager.adapter!!.count - 1
        // The 300 ms lets the page change settle.
        app.settle(300)
        app.tap(teaching.requireView().findViewById<Button>(R.id.btn_start_use))
        assertNotNull(app.shown<AdFragment>())
        // Finishing the teaching pages sets both teaching flags.
        assertTrue(MyApp.instance.loginManager.isTeachingPageShow && MyApp.instance.loginManager.isOrderPageShow)

        app.tap(main.llMemberInfo)
        assertEquals(0, main.vpMain.currentItem)
        // While logged out, the member tab shows the login page.
        assertNotNull(app.shown<MemberLoginFragment>())
        app.tap(main.llMenu)
        assertEquals(5, main.vpMain.currentItem)
        assertNotNull(app.shown<MenuFragment>())
        app.tap(main.llCallUs)
        assertEquals(6, main.vpMain.currentItem)
        assertNotNull(app.shown<CallUsFragment>())
        app.tap(main.llOrder)
        assertEquals("logged out, the order tab opens the member tab", 0, main.vpMain.currentItem)
        assertTrue(main.llMemberInfo.isSelected)
    }

    @Test
    fun leavingAnOpenOrderAsksFirst() {
        // Seeds this account on the server before the shell starts.
        app.member("0911222444", "abc123")
        app.startShell()
        app.logIn("0911222444", "abc123")
        val main = app.activity
        app.tap(main.llOrder)
        // Once logged in, the order tab opens page 1 instead of the member tab.
        assertEquals(1, main.vpMain.currentItem)
        // an order in progress (the order screens set this once a store and time are chosen)
        StaticData.isOrderMode = true

        app.tap(main.llLanrivioIndex)
        // Because isOrderMode is set, leaving the order tab first opens a confirmation dialog.
        assertTrue(app.dialogText()!!.contains("您的訂單尚未送出"))
        assertTrue(app.dialogText()!!.contains("購物車還有餐點，確定離開？"))
        // The negative choice closes the dialog and keeps both page 1 and the order flag.
        app.tap(app.dialog()!!.findViewById(R.id.tvNegative))
        assertNull(app.dialog())
        assertEquals(1, main.vpMain.currentItem)
        assertTrue(StaticData.isOrderMode)

        app.tap(main.llLanrivioIndex)
        // The positive choice goes on to the index page and clears isOrderMode.
        app.tap(app.dialog()!!.findViewById(R.id.tvPositive))
        assertEquals(2, main.vpMain.currentItem)
        assertFalse(StaticData.isOrderMode)
    }

    /** The showing alert that asks [title]. */
    private fun asking(title: String) = org.robolectric.shadows.ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && title in app.texts(it.window!!.decorView) } as androidx.appcompat.app.AlertDialog?

    @Test
    fun theTabGuards() {
        // the order teaching pages alone still hold the tabs
        com.lanrivio.memberapp.resetAppSingletons()
        // After the reset, only the general teaching flag is set; the order flag stays unset, so
        // the order teaching pages show.
        MyApp.instance.loginManager.isTeachingPageShow = true
        app.startShell(seen = false)
        val main = app.activity
        val orderTeaching = requireNotNull(app.shown<OrderTeachingFragment>())
        // Those pages also block the tabs, and the pager stays on page 2.
        app.tap(main.llNotification)
        assertEquals(2, main.vpMain.currentItem)
        val pager = orderTeaching.requireView().findViewById<ViewPager>(R.id.view_pager)
        pager.currentItem = pager.adapter!!.count - 1
        app.settle(300)
        app.tap(orderTeaching.requireView().findViewById<Button>(R.id.btn_start_use))
        assertNotNull(app.shown<AdFragment>())

        // two taps within 800 ms: the second is ignored
        main.llMemberInfo.performClick()
        // Both clicks run before any settle, so they fall inside the 800 ms window; only the
        // first, the member tab, takes effect.
        main.llLanrivioIndex.performClick()
        app.settle()
        assertEquals(0, main.vpMain.currentItem)

        // an open registration asks before any tab leaves it
        (main.mainFragmentPagerAdapter.getItem(0) as MemberInfoFragment).add(MemberRegInfoFragment::class)
        app.settle()
        app.tap(main.llLanrivioIndex)
        // The registration guard raises its own alert, found here by its title.
        val leave = requireNotNull(asking("確定要結束註冊？"))
        assertTrue("離開頁面需重新填寫資料" in app.texts(leave.window!!.decorView))
        // Declining keeps the registration open on the member page.
        app.tap(leave.getButton(android.content.DialogInterface.BUTTON_NEGATIVE))
        assertEquals(0, main.vpMain.currentItem)
        assertNotNull(app.shown<MemberRegInfoFragment>())
        app.tap(main.llLanrivioIndex)
        // Accepting lets the index tab go ahead.
        app.tap(requireNotNull(asking("確定要結束註冊？")).getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        assertEquals(2, main.vpMain.currentItem)

        // so does an open upgrade
        app.member("0911222777", "abc123")
        // A second member logs in within the same running shell.
        app.logIn("0911222777", "abc123")
        main.goToMemberUpgrade()
        app.settle()
        assertNotNull(app.shown<MemberUpgradeFragment>())
        app.tap(main.llStoreSearch)
        // Declining the upgrade prompt keeps page 0 even though the store tab was tapped.
        app.tap(requireNotNull(asking("確定要結束升級？")).getButton(android.content.DialogInterface.BUTTON_NEGATIVE))
        assertEquals(0, main.vpMain.currentItem)
    }
}
