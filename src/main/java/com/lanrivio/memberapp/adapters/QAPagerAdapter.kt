/*
 * Pages of question groups for a ViewPager: each page is a QAContentPageView holding its own
 * QARecyclerAdapter over that group's questions, and the tab title is the group name. updateData
 * swaps the list, and the pager rebuilds its pages from it.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.features.setting.QAContentPageView
import com.lanrivio.memberapp.model.QAInfo

class QAPagerAdapter(var data: List<QAInfo>) :
        PagerAdapter() {

    fun updateData(newData: List<QAInfo>) {
        // getItemPosition answers POSITION_NONE, so pages already instantiated are rebuilt with
        // the new questions.
        data = newData
        notifyDataSetChanged()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Each page gets a fresh recycler adapter built from the questions at this position.
        val view = QAContentPageView(container.context,container, QARecyclerAdapter(container.context, data[position].questions)).apply { init() }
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
        // The position must be below getCount, that is, within the current data list.
        return data[position].group
    }

    override fun getItemPosition(objec: Any): Int {
        return POSITION_NONE
    }

}
