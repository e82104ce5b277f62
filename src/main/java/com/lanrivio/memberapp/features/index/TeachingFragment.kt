/*
 * Shows a nine-page tutorial in a ViewPager. A page indicator appears on every page except the
 * last, where a start button replaces it. Pressing that button marks the teaching and order pages
 * as shown in the login manager. The parent IndexFragment then goes back or switches to
 * AdFragment.
 */
package com.lanrivio.memberapp.features.index

import android.view.View
import android.widget.Button

import androidx.viewpager.widget.ViewPager

import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.TeachingPagerAdapter
import com.lanrivio.memberapp.data.ConstantValue
import com.rd.PageIndicatorView

class TeachingFragment : HeaderBaseFragment(R.layout.fragment_teaching) {

    override val initTitleName = ""
    override val initShowBack = false

    private val viewPager : ViewPager? by bindView(R.id.view_pager)

    private val pageIndicatorView : PageIndicatorView? by bindView(R.id.page_indicator)
    private val btnStartUse : Button? by bindView(R.id.btn_start_use)

    override fun initView(view: View) {
        super.initView(view)

        // Only the presence of the setting string matters, not its value. It sets a title and a
        // back button, and onClick later reads isShowBack.
        if (arguments?.getString("setting") != null) {
            setTitleName = ConstantValue.SETTING_TEACHING
            isShowBack = true
        }
        btnStartUse

        // Builds the names img_teaching_pg1 through img_teaching_pg9 as the pager's items.
        val items = ArrayList<String>().apply {
            for (i in 1..9)
                add("img_teaching_pg$i")
        }

        if (viewPager != null)
            viewPager?.adapter = TeachingPagerAdapter(context!!, items)

        btnStartUse?.visibility = View.GONE
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Both views are reset first so that leaving the last page brings the indicator back.
            // With 9 items, only position 8 shows the button.
            override fun onPageSelected(position: Int) {
                btnStartUse?.visibility = View.GONE
                pageIndicatorView?.visibility = View.VISIBLE
                if(position == items.size - 1){
                    btnStartUse?.visibility = View.VISIBLE
                    pageIndicatorView?.visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    override fun initEvent() {

    }

    override fun onClick(v: View?) {
        if(checkClickAtSameTime())
            return
        super.onClick(v)
        when (v?.id) {
            R.id.btn_start_use -> {
                app.loginManager.isTeachingPageShow = true
                app.loginManager.isOrderPageShow = true
                // isShowBack picks the exit: go back when opened with the setting argument,
                // otherwise switch to AdFragment. The cast requires parentFragment to be an
                // IndexFragment.
                if(isShowBack)
                    (parentFragment as IndexFragment).backToPrev()
                else
                    (parentFragment as IndexFragment).setFirstFragment(AdFragment::class)
            }
        }
    }
}
