/*
 * Shows a vertical list of notifications inside a PageView built from the shared recycler-view
 * page layout. The caller supplies the adapter, and initView attaches it with a vertical
 * LinearLayoutManager, so the list contents come entirely from that adapter.
 */
package com.lanrivio.memberapp.features.notification

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.NotificationRecyclerAdapter
import com.lanrivio.memberapp.components.PageView

class NotificationContentPageView (
    private val ctx: Context,
    vp: ViewGroup,
    val adapter: NotificationRecyclerAdapter
): PageView(ctx, vp, R.layout.pageview_recycler_view_content) {

    val recyclerView: RecyclerView by bindView(R.id.recycler_view)


    override fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    override fun initEvent() {
    }



}
