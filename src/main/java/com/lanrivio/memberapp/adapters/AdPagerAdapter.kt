package com.lanrivio.memberapp.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.lanrivio.memberapp.features.index.AdContentPageView
import com.lanrivio.memberapp.model.AdInfo

class AdPagerAdapter(val ctx: Context, val images: List<AdInfo.Data>, val loadOkFun: (()->Unit)?=null) : PagerAdapter() {
    val views = mutableMapOf<Int, View>()
    override fun getCount(): Int {
        // With more than one image, two extra pages wrap the ends, so 3 images give 5 pages; one
        // image gives a single page, and an empty list none.
        return if (images.size > 1) images.size + 2 else images.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        views[position]?.also {
            container.addView(it)
            return it
        }

        // The first and last pages are copies of the opposite ends, for looping
        val index = when (position) {
            // With 3 images, position 0 shows image 2 and position 4 shows image 0.
            0 -> images.size - 1
            images.size + 1 -> 0
            else -> position - 1
        }
        AdContentPageView(ctx, container, images[index]).also {
            it.init()
            container.addView(it)
            views[position] = it
            return it
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Dropping the cache entry makes the next instantiate for this position build a new page.
        views.remove(position)
        val view = `object` as View
        if(view is AdContentPageView){
            Glide.with(ctx).clear(view.iv)
        }
        container.removeView(view)
        System.gc()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
