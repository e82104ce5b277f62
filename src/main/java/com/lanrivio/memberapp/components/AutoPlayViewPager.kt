package com.lanrivio.memberapp.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class AutoPlayViewPager: ViewPager {
    private val TAG = "AutoPlayViewPager"
    val mHandler = Handler(Looper.getMainLooper())

    constructor(context: Context) : super(context) {
        autoRun()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        autoRun()
    }

    /**
     * Moves one page forward every 5000 ms and posts itself again, so it keeps running until the
     * callback is removed; it is removed when the view leaves its window and posted again when it
     * returns.
     */
    val autoRunnable = Runnable {
        currentItem += 1
        autoRun()
    }
    private fun autoRun() {
        // Only one post is pending at a time, however often this runs.
        mHandler.removeCallbacks(autoRunnable)
        mHandler.postDelayed(autoRunnable, 5000)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        autoRun()
    }

    override fun onDetachedFromWindow() {
        mHandler.removeCallbacks(autoRunnable)
        super.onDetachedFromWindow()
    }

    // 監聽手指觸碰螢幕
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            // A finger down pauses auto-advance; lifting it or a cancelled touch starts a fresh 5 s
            // delay.
            MotionEvent.ACTION_DOWN -> mHandler.removeCallbacks(autoRunnable)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> autoRun()
        }
        return super.onTouchEvent(ev)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        when (event?.keyCode) {
            // D-pad left and right never reach ViewPager's own key handling, so they do not turn
            // pages.
            KeyEvent.KEYCODE_DPAD_LEFT -> return false
            KeyEvent.KEYCODE_DPAD_RIGHT ->  return false
        }
        return super.dispatchKeyEvent(event)
    }

}
