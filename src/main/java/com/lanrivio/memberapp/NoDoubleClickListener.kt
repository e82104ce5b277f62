/*
 * Click listener base that passes a click to onNoDoubleClick only when more than
 * MIN_CLICK_DELAY_TIME milliseconds have passed since the last click it passed on.
 */
package com.lanrivio.memberapp

import android.view.View
import java.util.Calendar

abstract class NoDoubleClickListener : View.OnClickListener {
    private var lastClickTime: Long = 0

    /**
     * 最小限制時間，當時間小於該時間則判定為重複點擊.
     * 請根據自己配置綁定的點擊事件效能進行設置.
     */
    private val MIN_CLICK_DELAY_TIME = 1000

    override fun onClick(v: View?) {

        val currentTime = Calendar.getInstance().timeInMillis
        // Dropped clicks do not move the timer, so clicks at t, t+600 and t+1100 pass at t and
        // t+1100; a gap of exactly 1000 is dropped.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime
            onNoDoubleClick(v)
        }
    }

    /**
     * 過濾重複點擊後才會呼叫的點擊事件.
     */
    abstract fun onNoDoubleClick(v: View?)
}
