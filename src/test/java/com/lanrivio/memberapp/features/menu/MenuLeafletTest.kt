/*
 * Checks the menu tab against the stub server's leaflets. A failed first load shows the error
 * layout, and the reload button then fills one pager page per leaflet. The server is stopped
 * before the tab opens and restarted on the same port, so the app's server address still works.
 */
package com.lanrivio.memberapp.features.menu

import android.view.View
import com.google.android.material.tabs.TabLayout
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuLeafletTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /** The picture each menu page loads, in page order. */
    private fun pagePictures(menu: MenuFragment): List<String> {
        val vp = menu.vpMenu!!
        // Reads each page's private imageUrl field by reflection.
        val field = MenuContentPageView::class.java.getDeclaredField("imageUrl").apply { isAccessible = true }
        return (0 until vp.adapter!!.count).map { i ->
            vp.setCurrentItem(i, false)
            app.settle(200)
            // Pager children are not kept in page order, so page i is taken as the child laid out
            // at i widths. For example, page 2 has left 2160 in a pager 1080 wide.
            val page = (0 until vp.childCount).map { vp.getChildAt(it) }.first { it.left == i * vp.width }
            field.get(page) as String
        }
    }

    @Test
    fun menuTabShowsOnePagePerLeafletAndReloadsAfterAFailure() {
        app.start()
        val port = memberServer.server.baseUrl!!.substringAfterLast(":").toInt()
        memberServer.server.stop()

        app.tap(app.activity.llMenu)
        val menu = requireNotNull(app.shown<MenuFragment>()) { "the menu tab shows no menu" }
        val err = menu.requireView().findViewById<View>(R.id.internet_error_layout)
        assertTrue(app.waitFor { err.visibility == View.VISIBLE })

        memberServer.server.start(port)
        app.tap(menu.requireView().findViewById(R.id.img_reload))
        assertTrue(app.waitFor { (menu.vpMenu?.adapter?.count ?: 0) > 0 })
        assertEquals(View.GONE, err.visibility)

        val tabs = menu.requireView().findViewById<TabLayout>(R.id.tl)
        assertEquals(listOf("漢堡", "套餐", "飲料"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Builds the expected URLs: leaflets ordered by their sort value, each given as baseUrl +
        // "/img/" + imgUrl.
        val served = memberServer.server.state.seed.leaflets.map { it.asJsonObject }
            .sortedBy { it.get("sort").asInt }.map { "${memberServer.server.baseUrl}/img/" + it.get("imgUrl").asString }
        assertEquals(served, pagePictures(menu))
    }
}
