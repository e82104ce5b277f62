/*
 * Shows one page that holds a vertical list of member point records, or a single panel in place of
 * the list when the list cannot be shown. initView connects the supplied adapter to the list. The
 * owner calls networkErrorShow after each load to choose between the list, the empty-state panel
 * and the reload panel.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberPointRecyclerAdapter
import com.lanrivio.memberapp.components.PageView

class MemberPointContentPageView(private val ctx: Context, vp: ViewGroup, val adapter: MemberPointRecyclerAdapter) : PageView(ctx, vp, R.layout.pageview_recycler_view_content) {
    val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    val networkError: ConstraintLayout by bindView(R.id.network_error)
    val imgReload: ImageView by bindView(R.id.img_reload)
    val textReload: TextView by bindView(R.id.text_reload_description)

    override fun initView() {

        with(recyclerView) {
            layoutManager = LinearLayoutManager(this@MemberPointContentPageView.context, LinearLayoutManager.VERTICAL, false)
            adapter = this@MemberPointContentPageView.adapter
        }
    }

    override fun initEvent() {

    }

    fun networkErrorShow(networkIsError: Boolean) {
        // The list and the panel are always opposite. With no error and itemCount 2, the list
        // shows and the panel hides. With no error and itemCount 0, both flip, so the panel shows
        // the empty-records image and text.
        recyclerView.visibility = if(!networkIsError && adapter.itemCount >= 1) View.VISIBLE else View.GONE
        networkError.visibility = if(!networkIsError && adapter.itemCount > 0) View.GONE else View.VISIBLE
        // The reload image and text are enabled only in the error state, so the empty-state panel
        // stays disabled.
        imgReload.isEnabled = networkIsError
        textReload.isEnabled = networkIsError
        if (!networkIsError) {
            imgReload.setImageResource(R.drawable.ic_no_point)
            textReload.text = "您目前沒有點數紀錄\n歡迎來SunnyDiner門市消費積點喔"
        } else {
            imgReload.setImageResource(R.drawable.vector_ic_reload)
            textReload.setText(R.string.internet_error)
        }
    }

}
