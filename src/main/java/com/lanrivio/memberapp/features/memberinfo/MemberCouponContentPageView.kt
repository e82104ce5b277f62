/*
 * Hosts a RecyclerView page in the coupon pager. initView gives it a vertical LinearLayoutManager
 * and attaches the MemberCouponRecyclerAdapter passed in by the caller, so item data and binding
 * stay with whoever owns that adapter.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberCouponRecyclerAdapter
import com.lanrivio.memberapp.components.PageView

class MemberCouponContentPageView(
    private val ctx: Context,
    vp: ViewGroup,
    val adapter: MemberCouponRecyclerAdapter
) : PageView(ctx, vp, R.layout.pageview_recycler_view_content) {

    val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    override fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    override fun initEvent() {

    }
}
