/*
 * Launches MainActivity directly with Robolectric, after the androidx-startup provider has
 * started. It checks that a returning user lands on the index page with the index item selected
 * and every bottom item visible. It then checks that an order tap, made while logged out and past
 * the double-tap guard, moves the pager to the member tab.
 */
package com.lanrivio.memberapp.features.main

import android.os.Looper
import android.view.View
import androidx.startup.InitializationProvider
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.resetAppSingletons
import com.lanrivio.memberapp.features.index.IndexFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val memberServer = MemberServerRule()

    @Before
    fun startProviders() {
        // Clears app-wide singletons left behind by earlier tests before any provider starts.
        resetAppSingletons()
        // Android starts the manifest's providers (WorkManager's initializer) before the app;
        // Robolectric doesn't
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanrivio.memberapp.androidx-startup")
    }

    @Test
    fun startsOnTheIndexWithTheBottomBarAndSendsALoggedOutOrderTapToTheMemberTab() {
        // a returning user who has seen the teaching pages
        MyApp.instance.loginManager.isTeachingPageShow = true
        // Both teaching flags must be true, or the teaching pages would open first and hold the
        // tabs.
        MyApp.instance.loginManager.isOrderPageShow = true

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs pending main-looper work so the pager and its first page are in place before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.mainFragmentPagerAdapter.getItem(activity.vpMain.currentItem) is IndexFragment)
        assertTrue(activity.llLanrivioIndex.isSelected)
        activity.bottomNavItem.forEach { assertEquals(View.VISIBLE, it.visibility) }

        // past the tab bar's 800 ms double-tap guard
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // performClick alone only queues work; the idle that follows runs the tab handler and the
        // page change.
        activity.llOrder.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // Page 0 is the member tab, and its bottom item becomes the selected one.
        assertEquals(0, activity.vpMain.currentItem)
        assertTrue(activity.llMemberInfo.isSelected)
    }
}
