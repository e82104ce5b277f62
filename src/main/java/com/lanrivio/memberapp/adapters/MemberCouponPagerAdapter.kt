/*
 * Pages a ViewPager with one MemberCouponContentPageView per MemberCouponRecyclerAdapter, in list
 * order. Each created page is also stored in views under its position, so getErrorViewHolder can
 * later reach that page's reload image and description.
 */
package com.lanrivio.memberapp.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.features.memberinfo.MemberCouponContentPageView

class MemberCouponPagerAdapter(private val couponAdapter: List<MemberCouponRecyclerAdapter>) : PagerAdapter() {

    private val views: MutableMap<Int, View> = mutableMapOf()

    /**
     * instantiateItem returns the page view itself as the key, so an equality check between view
     * and key is enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun getCount(): Int = couponAdapter.size

    /**
     * Returns null when no page has been created yet for this position.
     */
    fun getErrorViewHolder(position: Int) = views[position]?.run(::ViewHolder)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return MemberCouponContentPageView(container.context, container, couponAdapter[position]).apply {
            init()
            container.addView(this)
            views[position] = this
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }


    data class ViewHolder(val view: View) {
        val ivErr by lazy {
            view.findViewById<ImageView>(R.id.img_reload)
        }

        val tvErr by lazy {
            view.findViewById<TextView>(R.id.text_reload_description)
        }

        val parentView by lazy {
            // Resolved through ivErr, so reading it also triggers that lookup.
            ivErr.parent as View
        }
    }
}
