/*
 * Backs the tutorial ViewPager with one TeachingContentPageView per image name. Each view is
 * initialised, added to the container, and returned as its page's key, so destroyItem removes
 * exactly that view and isViewFromObject matches by identity.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.features.index.TeachingContentPageView

/**
 * One tutorial page per drawable name in images, in list order.
 */
class TeachingPagerAdapter(val ctx: Context, val images: ArrayList<String>) : PagerAdapter() {

    override fun getCount(): Int = images.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // init runs before addView, so the page is already set up when it joins the pager.
        return TeachingContentPageView(ctx, container, images[position]).also {
            it.init()
            container.addView(it)
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
