/*
 * Checks when the app asks for an in-app review. Requests are counted by the log entries under the
 * tag review request fail, since every request fails under Robolectric. The first test follows the
 * version path: starting the main screen enqueues a WorkManager job tagged REVIEW_ACTION, pausing
 * cancels it and resuming enqueues it again, and the REVIEW_ACTION broadcast makes one request.
 * The second test drives the order-count path through the login manager's prefs, including the
 * yearly limit and its reset when the deadline has passed.
 */
package com.lanrivio.memberapp.util

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.index.AdFragment
import com.lanrivio.memberapp.features.main.startShell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ReviewPromptTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /** Review flows asked of Play (each fails here, as on a device without the Play Store). */
    private fun asked() = ShadowLog.getLogsForTag("review request fail").size

    /**
     * get blocks on the WorkManager future; only ENQUEUED jobs are kept, so a cancelled job no
     * longer counts.
     */
    private fun reviewWork() = WorkManager.getInstance(MyApp.instance).getWorkInfosByTag("REVIEW_ACTION").get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun theVersionPathAsksPlayWhichFailsAndTheAppGoesOn() {
        val main = app.startShell()
        assertTrue("the version review waits in WorkManager", app.waitFor { reviewWork().size == 1 })
        main.pause()
        assertTrue("leaving the main screen cancels it", app.waitFor { reviewWork().isEmpty() })
        main.resume()
        assertTrue(app.waitFor { reviewWork().size == 1 })

        // the job's broadcast, five minutes on
        MyApp.instance.sendBroadcast(Intent("REVIEW_ACTION"))
        // Gives the broadcast's review request time to run and log its failure.
        app.settle(500)
        assertEquals(1, asked())
        // After the failed request the stored last_version_code is still below 80 and review_count
        // is still 0.
        assertTrue(MyApp.instance.loginManager.getPrefsInt("last_version_code") < 80)
        assertEquals(0, MyApp.instance.loginManager.getPrefsInt("review_count"))
        // The app keeps working after the failed request: tapping the member tab moves the pager
        // to item 0.
        app.tap(app.activity.llMemberInfo)
        assertEquals(0, app.activity.vpMain.currentItem)
    }

    @Test
    fun theOrderCountAndTheYearlyLimitDecideWhenToAsk() {
        app.member("0911666777", "abc123")
        val main = app.startShell()
        app.logIn("0911666777", "abc123")
        val lm = MyApp.instance.loginManager
        val review = ReviewUtil.getInstance()
        // Sets order_count, asks for the order-completed review and returns how many requests this
        // added: 1 if it asked, 0 if not.
        fun afterOrder(count: Int): Int {
            lm.putPrefsInt("order_count", count)
            val before = asked()
            review.checkToShowInAPPReview(ReviewStatus.訂單完成後評分)
            app.settle(300)
            return asked() - before
        }
        // Counts 1 and 10 ask, while 2 and 9 do not.
        assertEquals("the first order", 1, afterOrder(1))
        assertEquals(0, afterOrder(2))
        assertEquals(0, afterOrder(9))
        assertEquals("every tenth", 1, afterOrder(10))

        // three reviews this year: no more until the year is over
        lm.putPrefsInt("review_count", 3)
        // With review_count at 3, even an order count of 1, which asked before, no longer asks.
        assertEquals(0, afterOrder(1))
        lm.reviewDeadline = "20000101"   // the year is over (read when the main screen resumes)
        // Pausing and resuming makes the main screen read the past deadline of 20000101. That
        // resets review_count and moves the deadline forward, so a count of 1 asks again.
        main.pause().resume()
        assertEquals(1, afterOrder(1))
        assertEquals("a new year's count", 0, lm.getPrefsInt("review_count"))
        // The deadline and today's date are compared as strings, and the new deadline must come
        // after today.
        assertTrue(lm.reviewDeadline > DateUtil.getString(DateUtil.DateEnum.D))
        assertNotNull(app.activity.vpMain.adapter)
    }
}
