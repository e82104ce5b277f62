/*
 * Base for tab screens built on a header fragment. It inflates an optional top layout and the
 * subclass content into two view stubs, then sets the tab strip to scrollable or fixed as
 * isTabScrollable says. setWithViewPager rebuilds the tabs from a pager and gives each one a
 * custom title view.
 */
package com.lanrivio.memberapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

abstract class TabBaseFragment(private val layout: Int) : HeaderBaseFragment(R.layout.fragment_tab_base) {
    abstract fun isTabScrollable(): Boolean
    private val vsTopView: ViewStub? by bindView(R.id.vsTopView)
    private val tl by bindView<TabLayout>(R.id.tl)

    fun getTabLayout() = tl

    private val vsContent: ViewStub? by bindView(R.id.vsContent)

    /**
     * Return a layout resource to inflate above the tabs; 0 means no top view.
     */
    open fun setTopLayout(): Int {
        return 0
    }

    override fun initView(view: View) {
        super.initView(view)
        tl?.apply {
            resizeByDisplayPercent(this, heightPercent = 10f)
        }
        if (setTopLayout() != 0){
            vsTopView?.layoutResource = setTopLayout()
            vsTopView?.inflate()
        }
        vsContent?.layoutResource = layout
        vsContent?.inflate()
        tl?.tabMode = if (isTabScrollable()) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
    }

    private fun getTabView(text: String): View {
        val view = LayoutInflater.from(context).inflate(R.layout.item_tab, tl, false)
        view.findViewById<TextView>(R.id.tvTab).apply {
            this.text = text
            resizeByDisplayPercent(this, heightPercent = 5f)
        }

        return view
    }

    fun setWithViewPager(vp: ViewPager?) {
        // Clearing first drops tabs from an earlier call before the pager's tabs are built.
        tl?.removeAllTabs()
        tl?.setupWithViewPager(vp, false)
        vp?.apply {
            adapter?.apply {
                for (i in 0 until count) {
                    // The tab text is the adapter's page title; a null title turns into the text
                    // "null" through toString.
                    tl?.getTabAt(i)?.customView = getTabView(this.getPageTitle(i).toString())
                }
            }
        }
    }
}
