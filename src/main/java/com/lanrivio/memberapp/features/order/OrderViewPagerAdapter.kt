/*
 * Supplies a ViewPager with one vertical list page per menu category, with each page titled by the
 * menu's name. Every page is a RecyclerView holding its own OrderMenuAdapter. Adapters are kept by
 * position while their page exists, so a new click listener reaches pages that are already open.
 * After updateData, a countdown in getItemPosition makes the pager rebuild its pages with the new
 * data.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.api.MenuList

class OrderViewPagerAdapter : PagerAdapter() {
    /**
     * The setter pushes the listener to every live page adapter. Pages created later pick it up in
     * instantiateItem.
     */
    var onItemClickListener: OrderMenuAdapter.OnItemClickListener? = null
        set(value) {
            field = value
            childAdapter.forEach { (_, adapter) ->
                adapter.onItemClickListener = field
            }
        }
    private var data = listOf<MenuList.Menu>()
    /**
     * Holds only pages that are currently instantiated, keyed by position. destroyItem removes
     * each entry.
     */
    private val childAdapter = mutableMapOf<Int, OrderMenuAdapter>()
    /**
     * The listener is attached only when a page is created. Changing it later does not affect
     * existing pages.
     */
    var recyclerViewScrollListener: RecyclerView.OnScrollListener? = null
    fun updateData(data: List<MenuList.Menu>) {
        // The list is copied, so later changes to the caller's list do not reach the pager until
        // updateData is called again.
        this.data = data.toList()
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val recyclerView = RecyclerView(container.context)
        recyclerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val adapter = OrderMenuAdapter()
        adapter.data = data[position].items
        adapter.onItemClickListener = onItemClickListener
        childAdapter[position] = adapter
        recyclerView.adapter = adapter

        val layoutManager =
            LinearLayoutManager(
                container.context,
                LinearLayoutManager.VERTICAL,
                false
            )

        recyclerView.layoutManager = layoutManager


        recyclerViewScrollListener?.let {
            recyclerView.addOnScrollListener(it)
        }

        container.addView(recyclerView)
        return recyclerView
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        // The listener is cleared before the adapter is dropped, so a destroyed page no longer
        // forwards clicks.
        childAdapter[position]?.onItemClickListener = null
        childAdapter.remove(position)
        container.removeView(view as View)
    }

    /**
     * The page key returned by instantiateItem is the RecyclerView itself.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
    override fun getCount(): Int = data.size
    override fun getPageTitle(position: Int): CharSequence {
        return data[position].name
    }


    override fun notifyDataSetChanged() {
        // The countdown is set to the new page count before the pager asks for item positions.
        childCount = count
        super.notifyDataSetChanged()
    }

    var childCount = 0

    /**
     * The first childCount calls after a data change return POSITION_NONE, which makes the pager
     * destroy and re-create those pages. For example, with 3 menus the first 3 calls rebuild pages
     * and later calls fall back to the default.
     */
    override fun getItemPosition(`object`: Any): Int {
        if (childCount > 0) {
            childCount--
            return POSITION_NONE
        }
        return super.getItemPosition(`object`)
    }
}
