/*
 * Decides when to show the Play in-app review sheet and counts successful reviews in preferences.
 * create must run first. It loads the one-year review window or starts a new one. While the stored
 * last_version_code is below 80, it also schedules a worker that broadcasts REVIEW_ACTION five
 * minutes later to an application-level receiver, which asks for a version-update review. Screens
 * can call checkToShowInAPPReview directly, and both paths pass through the window check. A
 * successful version-update review stores 80, so later create calls stop scheduling.
 */
package com.lanrivio.memberapp.util

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.play.core.review.ReviewManagerFactory
import com.lanrivio.memberapp.MyApp
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ReviewUtil {

    companion object {
        private var instance: ReviewUtil? = null
        private const val REVIEW_ACTION = "REVIEW_ACTION"
        /**
         * Kept in the companion so the receiver registers at most once per process, even if create
         * runs again. It is registered on the application, so it outlives each activity.
         */
        private var reviewReceiver: ReviewReceiver? = null

        fun getInstance(): ReviewUtil {
            if (instance == null) instance = ReviewUtil()
            return instance!!
        }
    }

    private val app = MyApp.getInstance()
    /**
     * Held weakly so this process-wide instance does not keep a finished activity alive; once the
     * activity is gone, the methods that need it do nothing.
     */
    private lateinit var activity: WeakReference<Activity>
    /**
     * Kept in yyyyMMdd form and set only by create or initReviewDeadline, so create must run
     * before any check.
     */
    private lateinit var reviewDeadline: String // 用來儲存評分的有效日期

    /**
     * 初始化
     */
    fun create(activity: Activity) {
        this.activity = WeakReference(activity)
        reviewDeadline = app.loginManager.reviewDeadline
        // 有效日期為空字串時初始化
        if (reviewDeadline.isEmpty()) initReviewDeadline()
        if (app.loginManager.getPrefsInt("last_version_code") < 80) {
            registerReviewReceiver()
            createReviewWorker()
        }
    }

    /**
     * 各scene呼叫並由此決策要不要跳評分
     * @param reviewStatus 不同評分時間點
     */
    fun checkToShowInAPPReview(reviewStatus: ReviewStatus) {
        if (!checkReviewDeadLine()) return
        when (reviewStatus) {
            //更版後評分
            ReviewStatus.版更後評分-> showInAPPReview(reviewStatus)
            // 每10次或第一次完成訂單再評分
            ReviewStatus.訂單完成後評分-> {
                val count = app.loginManager.getPrefsInt("order_count")
                // Example: counts 1, 10 and 20 show the review, and 2 through 9 do not; a count of
                // 0 also passes, because 0 % 10 is 0.
                if (count == 1 || count % 10 == 0) {
                    showInAPPReview(reviewStatus)
                }
            }
        }
    }

    /**
     * 取消WorkManager的Job
     */
    fun cancel() {
        activity.get()?.let {
            WorkManager.getInstance(it).cancelAllWorkByTag(REVIEW_ACTION)
        }
    }

    /**
     * 確認評分是否有效
     */
    private fun checkReviewDeadLine(): Boolean {
        val count = app.loginManager.getPrefsInt("review_count")
        val now = DateUtil.getString(DateUtil.DateEnum.D)
        // Both values are fixed-width yyyyMMdd digits, so string order matches date order.
        if (now < reviewDeadline) {
            // Inside the window, the review is blocked once three successful reviews have been
            // counted.
            if (count >= 3) return false
        } else initReviewDeadline()
        return true
    }

    /**
     * 跳評分
     */
    private fun showInAPPReview(reviewStatus: ReviewStatus) {
        activity.get()?.let {
            val manager = ReviewManagerFactory.create(it)
            manager.requestReviewFlow().addOnCompleteListener { requestTask ->
                if (requestTask.isSuccessful) {
                    val flow = manager.launchReviewFlow(it, requestTask.result)
                    flow.addOnCompleteListener {
                        Log.d("review flow",flow.isSuccessful.toString())
                        // Only a successful flow is counted, so failed launches do not use up the
                        // three allowed reviews.
                        if (flow.isSuccessful) {
                            // 儲存評分次數
                            val times = app.loginManager.getPrefsInt("review_count")
                            app.loginManager.putPrefsInt("review_count", times + 1)
                            if (reviewStatus == ReviewStatus.版更後評分)
                                app.loginManager.putPrefsInt("last_version_code", 80)
                        }
                    }.addOnFailureListener {
                        Log.e("review flow fail", it.message, it)
                    }
                }
            }.addOnFailureListener {
                Log.e("review request fail",it.message, it)
            }
        }
    }

    /**
     * 建立延遲發送評分廣播的WorkManager Job
     */
    private fun createReviewWorker() {
        activity.get()?.let {
            // Any earlier job with the tag is removed first, so repeated create calls leave one
            // pending worker.
            cancel() // 取消既有的Job
            val workRequest = OneTimeWorkRequest.Builder(ReviewWorker::class.java)
                .addTag(REVIEW_ACTION)
                .setInitialDelay(5L, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(it).enqueue(workRequest)
        }
    }

    private fun registerReviewReceiver() {
        if (reviewReceiver == null) {
            val filter = IntentFilter(REVIEW_ACTION)
            reviewReceiver = ReviewReceiver()
            activity.get()?.applicationContext?.registerReceiver(reviewReceiver, filter)
        }
    }

    /**
     * 設定評分有效日期並重置評分次數
     */
    private fun initReviewDeadline() {
        val dateMax = Calendar.getInstance()
        dateMax.add(Calendar.YEAR, 1) // 一年內評分三次
        // The new deadline is exactly one year from today; it is saved both in preferences and in
        // the field.
        val nextReviewTime = DateUtil.getString(dateMax.time, DateUtil.DateEnum.D)
        app.loginManager.reviewDeadline = nextReviewTime
        reviewDeadline = nextReviewTime
        app.loginManager.putPrefsInt("review_count", 0)
    }

    class ReviewWorker(
        private val context: Context,
        workerParameters: WorkerParameters
    ) : Worker(context, workerParameters) {
        override fun doWork(): Result {
            // Only the receiver registered at runtime in this process is set up to hear this
            // action.
            context.sendBroadcast(Intent(REVIEW_ACTION))
            return Result.success()
        }
    }

    /**
     * It is inner so it can call checkToShowInAPPReview on the instance that registered it.
     */
    private inner class ReviewReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkToShowInAPPReview(ReviewStatus.版更後評分)
        }
    }
}
