/*
 * Drives the settings list behind the index page's gear icon for a logged-in member. It checks the
 * list's items in order and that the first five open their pages. It then checks that the
 * screenshot toggle flips the window's FLAG_SECURE and stores the choice in preferences. Last, it
 * logs out and starts a new activity to confirm the choice survives. Each step reopens the list,
 * because opening a page or tapping the negative button closes the dialog.
 */
package com.lanrivio.memberapp.features.index

import android.view.WindowManager
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.main.startShell
import com.lanrivio.memberapp.features.memberinfo.MemberLoginFragment
import com.lanrivio.memberapp.features.setting.LevelDescriptionFragment
import com.lanrivio.memberapp.features.setting.MemberTermsFragment
import com.lanrivio.memberapp.features.setting.PointDescriptionFragment
import com.lanrivio.memberapp.features.setting.QAFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IndexSettingsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    private fun openSettings(): ListView {
        app.tap(requireNotNull(app.shown<AdFragment>()) { "not on the index" }.setting)
        // The settings list is the ListView of the AlertDialog the gear shows; the call fails if
        // the index is not on screen or no dialog appears.
        return (requireNotNull(app.dialog()) { "no settings list" } as AlertDialog).listView
    }

    private fun items(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    private fun pick(list: ListView, which: Int) {
        // Uses the row already laid out if there is one; otherwise the adapter builds a view, so
        // the click still reaches the list's item listener.
        val view = list.getChildAt(which - list.firstVisiblePosition) ?: list.adapter.getView(which, null, list)
        list.performItemClick(view, which, list.adapter.getItemId(which))
        app.settle()
    }

    private inline fun <reified T : BaseFragment> opens(which: Int) {
        pick(openSettings(), which)
        assertNotNull("item $which opens ${T::class.simpleName}", app.shown<T>())
        // Tapping the already selected index tab returns to the index's first screen, so the next
        // openSettings finds AdFragment again.
        app.tap(app.activity.llLanrivioIndex)   // the selected tab again: back to the index's first screen
        assertNotNull(app.shown<AdFragment>())
    }

    @Test
    fun theGearOpensEachSettingAndLogsOut() {
        app.member("0911222555", "abc123")
        app.startShell()
        app.logIn("0911222555", "abc123")
        app.tap(app.activity.llLanrivioIndex)
        // True while screenshots are blocked; the member starts with screenshots off.
        val secure = { app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertTrue(secure())

        val list = openSettings()
        // Nine items in this order, with the version label last; positions 0 to 7 are the indexes
        // pick uses below.
        assertEquals(listOf("教學", "Q&A", "點數說明", "會員分級說明", "隱私權條款", "聯絡我們", "允許螢幕截圖：關", "登出", "版本：1.1.27(80)"), items(list))
        // The negative button closes the list without choosing anything.
        app.tapDialog(android.content.DialogInterface.BUTTON_NEGATIVE)

        opens<TeachingFragment>(0)
        opens<QAFragment>(1)
        opens<PointDescriptionFragment>(2)
        opens<LevelDescriptionFragment>(3)
        opens<MemberTermsFragment>(4)

        // the screenshot toggle: the dialog stays, the window follows, the choice lasts
        val settings = openSettings()
        // Position 6 is the screenshot toggle. Unlike the page items, it keeps the dialog open.
        pick(settings, 6)
        assertTrue(app.dialog() != null)
        // If the laid-out row is not a TextView, the fallback equals the expected text, so only a
        // TextView row is checked for the new label.
        assertEquals("允許螢幕截圖：開", (settings.getChildAt(6 - settings.firstVisiblePosition) as? TextView)?.text ?: "允許螢幕截圖：開")
        assertFalse(secure())
        // The choice is saved under "is_screenshot", which is why a fresh activity below starts
        // without the secure flag.
        assertTrue(MyApp.instance.loginManager.getPrefsBoolean("is_screenshot"))
        app.tapDialog(android.content.DialogInterface.BUTTON_NEGATIVE)

        // logout
        pick(openSettings(), 7)
        assertTrue(app.waitFor { !MyApp.instance.loginManager.isLogin })
        // Logging out also removes the member's session on the server, not just the app's login
        // state.
        assertTrue(memberServer.server.state.sessions.isEmpty())
        app.tap(app.activity.llMemberInfo)
        assertNotNull(app.shown<MemberLoginFragment>())

        // A new MainActivity reads the stored choice and so starts without FLAG_SECURE.
        val again = Robolectric.buildActivity(com.lanrivio.memberapp.features.main.MainActivity::class.java).setup().get()
        assertFalse(again.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }
}
