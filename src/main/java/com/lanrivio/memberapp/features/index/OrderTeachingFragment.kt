/*
 * Three-page swipe guide shown inside IndexFragment. On the last page the start button replaces
 * the page indicator. Tapping the button sets isOrderPageShow, so IndexFragment skips this guide
 * afterwards, and swaps the parent's child to AdFragment.
 */
package com.lanrivio.memberapp.features.index

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.TeachingPagerAdapter
import com.rd.PageIndicatorView

class OrderTeachingFragment : HeaderBaseFragment(R.layout.fragment_teaching) {

    override val initTitleName: String = ""
    override val initShowBack: Boolean = false

    private val viewPager: ViewPager? by bindView(R.id.view_pager)
    private val pageIndicatorView: PageIndicatorView? by bindView(R.id.page_indicator)
    private val btnStartUse: Button? by bindView(R.id.btn_start_use)


    override fun initView(view: View) {
        super.initView(view)
        btnStartUse
        // The resource names go to TeachingPagerAdapter, and array.size also sets which position
        // counts as the last page.
        val array = arrayListOf(
            "img_teaching_pg7",
            "img_teaching_pg8",
            "img_teaching_pg9"
        )
        // The !! throws if the fragment has no context at this point.
        viewPager?.adapter = TeachingPagerAdapter(context!!, array)
        // The button starts hidden and is only shown from onPageSelected.
        btnStartUse?.visibility = GONE
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                btnStartUse?.visibility = GONE
                pageIndicatorView?.visibility = VISIBLE
                // Last page: show the start button instead of the indicator
                if (position == array.size - 1) {
                    btnStartUse?.visibility = VISIBLE
                    pageIndicatorView?.visibility = GONE
                }
            }
        })
    }

    override fun initEvent() {
    }

    override fun onClick(view: View?) {
        // A click flagged by checkClickAtSameTime is dropped before any handling.
        if (checkClickAtSameTime()) {
            return
        }
        super.onClick(view)
        when (view?.id) {
            R.id.btn_start_use -> {
                app.loginManager.isOrderPageShow = true
                // The cast throws unless the parent fragment is an IndexFragment.
                val indexFg = parentFragment as IndexFragment
                indexFg.setFirstFragment(AdFragment::class)
            }
        }
    }

}
