/*
 * Builds one ViewPager page per coupon group. instantiateItem stamps the group name onto each
 * coupon, wraps the list in a CouponRecyclerAdapter that shares itemClick, and adds a
 * CouponContentPageView. destroyItem reads the adapter back from that view. So instantiateItem
 * must return the view itself, which isViewFromObject also relies on.
 */
package com.lanrivio.memberapp.adapters

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.api.BonusCouponList
import com.lanrivio.memberapp.features.coupon.CouponContentPageView

class CouponPagerAdapter(
    val couponList : List<BonusCouponList.Data>,
    var itemClick: CouponRecyclerAdapter.ItemClick? = null

) : PagerAdapter() {

    /**
     * Holds the adapters of pages that currently exist. Entries are added when a page is created
     * and removed when it is destroyed.
     */
    private var adapterList = ArrayList<CouponRecyclerAdapter>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // Copies the page's groupName onto each coupon so rows can show it. A group with null data
        // shows an empty page.
        couponList[position].data?.let { dataList ->
            for (item in dataList) {
                item.groupName = couponList[position].groupName
            }
        }

        val adapter = CouponRecyclerAdapter(container.context, couponList[position].data ?: emptyList(), itemClick)

        adapterList.add(adapter)
        val v = CouponContentPageView(container.context, container, adapter)
        v.init()
        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The cast holds because instantiateItem only returns CouponContentPageView.
        adapterList.remove((obj as CouponContentPageView).adapter)
        container.removeView(obj)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return couponList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return couponList[position].groupName
    }
}
