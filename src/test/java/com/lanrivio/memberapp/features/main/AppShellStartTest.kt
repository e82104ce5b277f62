/*
 * Checks two parts of MainActivity start-up against the stub server. The first test logs a member
 * in, takes the activity down, edits that member on the server under the state lock, then holds
 * the same lock on a background thread. This lets the first screen be checked before any answer
 * arrives; counting down drawn releases the server so the push token, the use record and the
 * reloaded member can land. The second test opens and closes the shared loading dialog twice each.
 */
package com.lanrivio.memberapp.features.main

import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.components.LoadingDialog
import com.lanrivio.memberapp.features.index.AdFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubserver.Batch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppShellStartTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun aLoggedInStartSendsThePushTokenAndTheUseAndReloadsTheMember() {
        val member = app.member("0911222333", "abc123")
        // The first activity goes through pause, stop and destroy, so the next startShell is a new
        // launch.
        app.startShell().also { app.logIn("0911222333", "abc123") }.pause().stop().destroy()
        // what the server holds changes while the app is closed
        synchronized(memberServer.server.state) {
            member.fcmToken = "stale"
            member.name = "王小明"
            member.usedAt.clear()
            member.batches += Batch(1234, memberServer.server.state.today().plusDays(30))
        }

        // the server answers only once the first screen is drawn
        val holding = CountDownLatch(1)
        val drawn = CountDownLatch(1)
        // The thread takes the lock, signals holding, then keeps the lock until drawn is counted
        // down or 30 s pass; until then, server work that needs the state waits.
        thread { synchronized(memberServer.server.state) { holding.countDown(); drawn.await(30, TimeUnit.SECONDS) } }
        // The shell starts only after the lock is held, so no answer can come in early.
        holding.await()
        app.startShell()
        val bar = { app.shown<AdFragment>()!!.requireView().let { v ->
            listOf(R.id.tvMemberBarName, R.id.tvMemberBarPoint).map { v.findViewById<TextView>(it).text.toString() } } }
        // Before any answer, the bar shows the greeting with no name and 0 points.
        assertEquals(listOf("您好，", "0 點"), bar())
        drawn.countDown()
        assertTrue("push token sent", app.waitFor { member.fcmToken != "stale" })
        assertNotEquals("stale", member.fcmToken)
        // Exactly one use is recorded by this start, since the list was cleared while the app was
        // closed.
        assertEquals(1, member.usedAt.size)
        assertTrue(app.waitFor { MyApp.instance.loginManager.userInfo?.name == "王小明" })
        // the index page's member bar follows the reloaded member
        assertTrue(bar().toString(), app.waitFor { bar() == listOf("您好，王小明", "1,234 點") })
    }

    /** The loading dialog the screens' api calls share, for two calls started in one frame. */
    @Test
    fun twoLoadsOfOneFrameShareOneLoadingDialogThatTheirAnswersClose() {
        val main = app.start()
        // Two shows and then two hides, each pair within one frame; afterwards no LoadingDialog
        // fragment may remain.
        main.toggleGlobalLoadingDialog(true)
        main.toggleGlobalLoadingDialog(true)
        app.settle(100)
        main.toggleGlobalLoadingDialog(false)
        main.toggleGlobalLoadingDialog(false)
        app.settle(100)
        assertTrue(main.supportFragmentManager.fragments.none { it is LoadingDialog })
    }
}
