/*
 * Backs a ViewPager of notification lists. Each page is a NotificationContentPageView built on the
 * adapter at that position, initialised, and added to the pager's container when the pager asks
 * for it. That same view is returned as the page's key, so destroyItem can remove it and
 * isViewFromObject can match it by identity.
 */
package com.lanrivio.memberapp.adapters

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.features.notification.NotificationContentPageView

/**
 * One list page per notification group, in the order of the given adapters.
 */
class NotificationPagerAdapter(private val adapters: MutableList<NotificationRecyclerAdapter>) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = NotificationContentPageView(container.context, container, adapters[position]).apply { init() }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun getCount(): Int = adapters.size
}
