/*
 * ViewPager that ignores swipes and left or right D-pad paging while isLock is true, so code can
 * still move pages with setCurrentItem. Clearing isLock hands every event back to ViewPager.
 */
package com.lanrivio.memberapp.components

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class UntouchViewPager : ViewPager{
    /**
     * default is true
     */
    var isLock = true
    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if(!isLock) {
            super.onInterceptTouchEvent(event)
        } else {
            // Not intercepting leaves touches to the children while the pager stays put.
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if(!isLock) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if(!isLock){
            super.dispatchKeyEvent(event)
        } else {
            // Left and right arrows come back unhandled so they never flip pages. Every other key
            // still goes through ViewPager's own handling.
            if(event?.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                    event?.keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                false
            } else {
                super.dispatchKeyEvent(event)
            }
        }
    }
}
