/*
 * Shows one tutorial page: the drawable named by drawableName is placed in the ad-content page
 * layout over the bg_teaching background, and the link text is hidden; the page handles no events.
 */
package com.lanrivio.memberapp.features.index

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.components.PageView

class TeachingContentPageView(private val ctx: Context, vp: ViewGroup, private val drawableName: String) :
    PageView(ctx, vp, R.layout.pageview_ad_content) {

    val iv: ImageView by bindView(R.id.ivAd)
    val tvLink: TextView by bindView(R.id.tvLink)

    override fun initView() {
        // drawableName must name a drawable in this app's package; getIdentifier returns 0 when none
        // matches.
        iv.setImageResource(
            ctx.resources.getIdentifier(
                "drawable/$drawableName",
                null,
                ctx.packageName
            )
        )

        // Lets the ImageView resize its bounds to keep the drawable's aspect ratio.
        iv.adjustViewBounds = true
        iv.background = ContextCompat.getDrawable(ctx, R.drawable.bg_teaching)
        // INVISIBLE keeps the link's space reserved in the layout, unlike GONE.
        tvLink.visibility = View.INVISIBLE
    }

    override fun initEvent() {

    }
}
