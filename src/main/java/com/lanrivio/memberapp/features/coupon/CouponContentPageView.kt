/*
 * Wraps a vertical RecyclerView page around a CouponRecyclerAdapter supplied by the caller.
 * initView attaches a LinearLayoutManager and that adapter, so the page lists whatever data the
 * adapter holds.
 */
package com.lanrivio.memberapp.features.coupon

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.CouponRecyclerAdapter
import com.lanrivio.memberapp.components.PageView

class CouponContentPageView(private val ctx: Context, vp: ViewGroup, val adapter: CouponRecyclerAdapter):
        PageView(ctx, vp, R.layout.pageview_recycler_view_content) {

    override fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    override fun initEvent() {

    }

    val recyclerView by bindView<RecyclerView>(R.id.recycler_view)

}
