/*
 * Feeds RemoteMessages into a MyFCMService built by Robolectric and checks what the service
 * broadcasts and which notification it posts. It then replays the notification's content intent
 * into the running MainActivity through newIntent, which stands for the user's tap. The
 * click_action data field decides where the app goes, and the test reads the result from the main
 * pager's item, the fragments shown and the selected tab. pushAndTap clears the notification
 * manager before each push, so the single notification it reads is always the new one. The last
 * test calls the notification helper directly.
 */
package com.lanrivio.memberapp.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.main.startShell
import com.lanrivio.memberapp.features.memberinfo.MemberFragment
import com.lanrivio.memberapp.features.notification.NotificationDetailFragment
import com.lanrivio.memberapp.features.order.OrderHistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /**
     * Every message has the same title and body and differs only in click_action and tag; the tag
     * defaults to an empty string.
     */
    private fun message(clickAction: String, tag: String = "") = RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("title", "通知").addData("body", "內容").addData("click_action", clickAction).addData("tag", tag).build()

    /** The push arrives, and the user taps its notification: the intent it opens comes to MainActivity. */
    private fun pushAndTap(main: ActivityController<MainActivity>, clickAction: String, tag: String = "") {
        (MyApp.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Each push goes to a freshly created service instance.
        Robolectric.buildService(MyFCMService::class.java).create().get().onMessageReceived(message(clickAction, tag))
        val nm = MyApp.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single fails the test if the push posted no notification or more than one.
        val posted = shadowOf(nm).allNotifications.single()
        // savedIntent is the Intent wrapped in the notification's PendingIntent, so it can be
        // delivered to the activity directly.
        val open = shadowOf(posted.contentIntent).savedIntent
        main.newIntent(open)
        // Gives the activity 1.5 seconds to act on the new intent before the caller checks where
        // it went.
        app.settle(1_500)
    }

    @Test
    fun aDataPushIsBroadcastAndItsNotificationOpensTheNotificationDetail() {
        val main = app.startShell()
        val got = mutableListOf<Intent>()
        // The receiver is registered with the marketing filter before the push, so got collects
        // only the broadcasts that filter matches.
        MyApp.instance.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { got += intent }
        }, MyFCMService.getBroadcastFilter(MyFCMService.Action.Marketing))

        // click_action 4 with tag 2: the tag comes back as the broadcast's tag and later as the
        // detail page's id 2L.
        Robolectric.buildService(MyFCMService::class.java).create().get().onMessageReceived(message("4", "2"))
        app.settle(300)
        // single fails the test if the push was broadcast zero times or more than once.
        val msg = got.single().getParcelableExtra<MyFCMService.FirebaseMessage>(MyFCMService.EXTRA_DATA)!!
        assertEquals("2", msg.tag)
        val nm = MyApp.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("通知", shadowOf(posted).contentTitle)
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)

        main.newIntent(open)
        // The detail page appears after the intent is handled, so the test polls for it instead of
        // checking at once.
        assertTrue(app.waitFor { app.shown<NotificationDetailFragment>() != null })
        assertEquals(4, app.activity.vpMain.currentItem)
        assertEquals(2L, app.shown<NotificationDetailFragment>()!!.requireArguments().getLong("Bundle_Id"))
    }

    @Test
    fun theClickActionChoosesWhereTheAppGoes() {
        // The member exists but stays logged out until later, which is why the points push at the
        // start moves nothing.
        app.member("0911444555", "abc123")
        val main = app.startShell()
        val vp = app.activity.vpMain

        // The shell starts on pager item 2, so a check that it is still 2 means the push moved
        // nothing.
        pushAndTap(main, "0")                       // general: nothing moves
        assertEquals(2, vp.currentItem)
        pushAndTap(main, "4", "not-a-number")       // a marketing tag that is no id: nothing
        assertEquals(2, vp.currentItem)
        pushAndTap(main, "2")                       // points, logged out: nothing
        assertEquals(2, vp.currentItem)
        pushAndTap(main, "1")                       // member
        assertEquals(0, vp.currentItem)

        // Logs in from the index tab and taps the tab again, so the order push below starts from
        // the index.
        app.tap(app.activity.llLanrivioIndex)
        app.logIn("0911444555", "abc123")
        app.tap(app.activity.llLanrivioIndex)
        pushAndTap(main, "6")                       // order created: the order history, member tab lit
        assertTrue(app.waitFor { app.shown<OrderHistoryFragment>() != null })
        assertEquals(1, vp.currentItem)
        assertTrue(app.activity.llMemberInfo.isSelected)

        app.tap(app.activity.llLanrivioIndex)
        pushAndTap(main, "2")                       // points: the member page navigates itself
        assertEquals(0, vp.currentItem)
        // Accepts either the member page or a fragment whose class is simply named
        // MemberPointFragment in the activity's fragment manager.
        assertNotNull(app.shown<MemberFragment>() ?: app.fragments(app.activity.supportFragmentManager)
            .firstOrNull { it.javaClass.simpleName == "MemberPointFragment" })
        // Also expects the activity's memberAction to be null once the points push has been
        // handled.
        assertNull(app.activity.memberAction)
    }

    @Test
    fun theNotificationHelperPostsOneNotification() {
        val nm = MyApp.instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posts with a null second argument and checks only how many notifications result.
        MyFCMService.pushNotification(MyApp.instance, null)
        Thread.sleep(5) // a later notification would get another id (its time stamp)
        // Runs six seconds of the main looper's delayed work, so anything the helper schedules has
        // happened before the count is taken.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6))
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }
}
