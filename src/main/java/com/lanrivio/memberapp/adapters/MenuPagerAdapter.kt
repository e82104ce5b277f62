/*
 * Feeds a ViewPager with one MenuContentPageView per leaflet, ordered by each leaflet's sort
 * value, and titles each tab with the leaflet name. updateData refills the same sorted list.
 * notifyDataSetChanged then records the page count, which getItemPosition counts down so the pager
 * drops and rebuilds that many existing pages.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.api.Leaflet
import com.lanrivio.memberapp.features.menu.MenuContentPageView

class MenuPagerAdapter(leafletList: List<Leaflet.Data>,private val bottomNavHeight: Int) : PagerAdapter() {
    /**
     * The list is sorted ascending by sort when first read, and updateData keeps that ordering on
     * later refills.
     */
    val data: MutableList<Leaflet.Data> by lazy {
        leafletList.asSequence().sortedBy { it.sort }.toMutableList()
    }

    fun updateData(newLeafletList: List<Leaflet.Data>) {
        data.clear()
        newLeafletList.asSequence().sortedBy { it.sort }.forEach { leaflet ->
            data.add(leaflet)
        }
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = MenuContentPageView(container.context,
            container,
            data[position].imgUrl,
            bottomNavHeight).apply { init() }
        // The pager expects the page to be attached to the container before it is returned as that
        // page's key.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, objec: Any) {
        container.removeView(objec as View)
    }

    override fun isViewFromObject(view: View, objec: Any): Boolean {
        return view == objec
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return data[position].name
    }

    var childCount = 0
    override fun notifyDataSetChanged() {
        // Counted after the new data is in place. For example, with 3 leaflets the next 3
        // getItemPosition calls answer POSITION_NONE.
        childCount = count
        super.notifyDataSetChanged()
    }

    // Reports each existing page as gone once after a data change so it gets rebuilt
    override fun getItemPosition(obj: Any): Int {
        if (childCount > 0) {
            childCount--
            return POSITION_NONE
        }
        return super.getItemPosition(obj)
    }
}
