package com.lanrivio.memberapp.components

import android.content.Context
import android.widget.Scroller

/**
 * A Scroller whose scrolls always take the given duration (ms), whatever distance they cover.
 * AdFragment puts it into its ViewPager for a fixed-speed page change.
 */
class FixedSpeedScroller(private val duration: Int, context: Context) : Scroller(context) {

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
        super.startScroll(startX, startY, dx, dy, duration)
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, this.duration)
    }
}
