/*
 * Page for a ViewPager that shows one Q&A list. It inflates a recycler-view layout, and in
 * initView it attaches a vertical LinearLayoutManager together with the adapter supplied by
 * whoever builds the page.
 */
package com.lanrivio.memberapp.features.setting

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.QARecyclerAdapter
import com.lanrivio.memberapp.components.PageView

class QAContentPageView(private val ctx: Context, vp:ViewGroup, val adapter: QARecyclerAdapter)
    : PageView(ctx, vp, R.layout.pageview_recycler_view_content) {

    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    override fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    override fun initEvent() {

    }

}
