/*
 * Shows one ad as a page: Glide loads the ad image into the view, and for link type 1 a colored
 * link label is shown. Tapping the label opens a notification detail fragment inside the index
 * fragment that MainActivity's pager holds, passing the ad's link as the ID and its link title as
 * the title.
 */
package com.lanrivio.memberapp.features.index

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.components.PageView
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.notification.NotificationDetailFragment
import com.lanrivio.memberapp.model.AdInfo

class AdContentPageView(private val ctx: Context, vp: ViewGroup, private val adItem: AdInfo.Data) :
    PageView(ctx, vp, R.layout.pageview_ad_content) {
    val iv by bindView<ImageView>(R.id.ivAd)
    val tvLink by bindView<TextView>(R.id.tvLink)
    override fun initView() {
        Glide.with(context).load(adItem.imgUrl).thumbnail(0.5f)
            .into(iv)
        if (adItem.linkType == 1) {
            tvLink.visibility = View.VISIBLE;
            // colorCode must be a string Color.parseColor accepts, such as "#FF0000"; otherwise it
            // throws IllegalArgumentException.
            tvLink.setTextColor(Color.parseColor(adItem.colorCode));
            // The lambda captures this local, so each page view keeps its own tap-throttling time.
            var lastClickTime = 0L
            tvLink.setOnClickListener {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return@setOnClickListener
                }
                lastClickTime = SystemClock.elapsedRealtime()
                // ctx must be MainActivity and pager item 2 an IndexFragment, or the casts throw.
                val indexFragment = (ctx as MainActivity).mainFragmentPagerAdapter.getItem(2) as IndexFragment
                val notificationDetailArgument = Bundle()
                // link must hold a decimal number such as "42"; toLong throws
                // NumberFormatException otherwise.
                notificationDetailArgument.putLong("Bundle_Id", adItem.link.toLong())
                notificationDetailArgument.putString("Bundle_Title", adItem.linkTitle)
                indexFragment.add(NotificationDetailFragment().apply {
                    arguments = notificationDetailArgument
                })
            }
        } else {
            // INVISIBLE hides the label but keeps its layout space.
            tvLink.visibility = View.INVISIBLE;
        }

    }

    override fun initEvent() {
    }
}
