/*
 * Starts the app shell on the index and checks the banner pager. It waits for the adapter to
 * report five pages, then steps to positions 1 to 3 and waits for each page's image to load.
 * Finally it taps the link on position 1 and expects the notification detail for id 1. The red
 * new-notification marker on the activity must also be visible.
 */
package com.lanrivio.memberapp.features.index

import android.view.View
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.main.startShell
import com.lanrivio.memberapp.features.notification.NotificationDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IndexBannerTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun theBannersShowTheirPicturesAndALinkedOneOpensItsNotification() {
        app.startShell()
        val ad = requireNotNull(app.shown<AdFragment>())
        val pager = requireNotNull(ad.vpAd)
        // Banners come from the server asynchronously, so the test waits for the adapter count and
        // does not read it at once.
        assertTrue(app.waitFor { pager.adapter?.count == 5 })
        assertEquals(View.VISIBLE, app.activity.newNotification.visibility)

        // The page in view is the child whose left edge equals the pager's scroll offset.
        fun current() = (0 until pager.childCount).map { pager.getChildAt(it) as AdContentPageView }
            .first { it.left == pager.scrollX }
        for (i in 1..3) {
            pager.setCurrentItem(i, false)
            app.settle(300)
            val page = current()
            // Images load asynchronously, so each page is polled until its ImageView holds a
            // drawable.
            assertTrue("banner $i shows its picture", app.waitFor { page.iv.drawable != null })
        }

        // the first banner (sort 1) links to notification 1
        pager.setCurrentItem(1, false)
        app.settle(300)
        val first = current()
        assertEquals(View.VISIBLE, first.tvLink.visibility)
        app.tap(first.tvLink)
        val detail = requireNotNull(app.shown<NotificationDetailFragment>())
        // The detail page gets the notification id through its arguments, under the key
        // "Bundle_Id".
        assertEquals(1L, detail.requireArguments().getLong("Bundle_Id"))
        assertNotNull(detail.view)
    }
}
