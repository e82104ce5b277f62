/*
 * Shows the menu tab as a ViewPager of pages built from the Leaflet API response. Every onResume
 * calls getMenu, which hides the error layout, returns the pager to page 0 and dispatches the
 * request. On success it creates the MenuPagerAdapter once, or updates it on later loads, and then
 * rebinds the tabs. Failure, a null response and a network error all show the error layout, and a
 * tap on the reload image or text calls getMenu again.
 */
package com.lanrivio.memberapp.features.menu

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.TabBaseFragment
import com.lanrivio.memberapp.adapters.MenuPagerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.Leaflet
import com.lanrivio.memberapp.util.DateUtil

class MenuFragment : TabBaseFragment(R.layout.fragment_view_pager) {

    /**
     * Created on the first successful response and reused afterwards, so the ViewPager keeps one
     * adapter instance.
     */
    private var adapter: MenuPagerAdapter? = null

    val vpMenu: ViewPager? by bindView(R.id.vpMenu)

    private val isTabScrollable = true

    /**
     * Tells the base tab setup that the tabs may scroll horizontally instead of being fixed width.
     */
    override fun isTabScrollable(): Boolean {
        return isTabScrollable
    }

    override val initShowBack: Boolean
        get() = false

    override val initTitleName: String
        get() = "菜單查詢"
    /**
     * Set to the date string in DateUtil's D format on each successful load; empty until the first
     * success.
     */
    private var lastSuccessfulDate = ""

    private val errView: View? by bindView(R.id.internet_error_layout)
    private val imgReload: ImageView? by bindView(R.id.img_reload)
    private val textReload: TextView? by bindView(R.id.text_reload_description)

    override fun initView(view: View) {
        super.initView(view)

        // resolve the bound views up front
        errView
        imgReload
        textReload
    }

    override fun initEvent() {

    }

    override fun onClick(view: View?) {
        if (view != null) {
            val id = view.id
            // If a reload view is unbound, its id is null and the comparison is false, so only
            // taps on the bound reload views start a retry.
            if (id == imgReload?.id || id == textReload?.id) {
                getMenu()
            }
        }
    }

    fun getMenu() {
        errView?.visibility = View.GONE
        // The pager jumps to page 0 without animation, but only when the adapter has pages.
        if (adapter != null && adapter!!.count > 0)
            vpMenu?.setCurrentItem(0, false)

        ApiCaller(Leaflet())
            .dispatch(object : ApiCaller.Callback<Leaflet.Response> {
                override fun isSuccessful(response: Leaflet.Response) {
                    lastSuccessfulDate = DateUtil.getString(DateUtil.DateEnum.D)

                    if (adapter == null) {
                        // The bottom navigation gap height is passed only at creation, and later
                        // responses go through updateData.
                        adapter = MenuPagerAdapter(response.getData(), getActivityBottomNavGapHeight())
                        vpMenu?.adapter = adapter!!
                    } else {
                        adapter?.updateData(response.getData())
                    }

                    // Called after every success so the tabs reflect the current data.
                    setWithViewPager(vpMenu)
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    // Pages already loaded stay in the adapter underneath the error layout.
                    errView?.visibility = View.VISIBLE
                }

                override fun isNull() {
                    errView?.visibility = View.VISIBLE
                }

                override fun isNetworkError() {
                    errView?.visibility = View.VISIBLE

                }
            }).work(requireContext())
    }

    override fun onResume() {
        super.onResume()
        // Fetches again on every resume, including the first display.
        getMenu()
    }
}
