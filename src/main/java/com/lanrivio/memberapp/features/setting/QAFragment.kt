/*
 * Q&A screen with scrollable tabs over a ViewPager, filled from the QA API. getQAndA runs on first
 * view setup and again when the reload icon or its text is tapped. On success it hides the error
 * view and builds or refreshes the pager adapter. On failure, a null result or a network error, it
 * shows the error view with its reload controls.
 */
package com.lanrivio.memberapp.features.setting

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.TabBaseFragment
import com.lanrivio.memberapp.adapters.QAPagerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.QA
import com.lanrivio.memberapp.data.ConstantValue

class QAFragment: TabBaseFragment(R.layout.fragment_view_pager) {

    /**
     * Created on the first successful load and kept afterwards, so later reloads update this same
     * adapter rather than replacing it.
     */
    private var adapter: QAPagerAdapter? = null
    override fun isTabScrollable(): Boolean = true
    override val initTitleName: String = ConstantValue.SETTING_Q_A
    override val initShowBack: Boolean = true

    private val vpMenu: ViewPager? by bindView(R.id.vpMenu)
    private val errView: View? by bindView(R.id.internet_error_layout)
    private val imgReload: ImageView by bindView(R.id.img_reload)
    private val textReload: TextView by bindView(R.id.text_reload_description)

    override fun initView(view: View) {
        super.initView(view)

        textReload
        imgReload

        getQAndA()
    }

    override fun onClick(v: View?) {
        if(checkClickAtSameTime()) return
        super.onClick(v)

        // The reload image and its description text both start a new request.
        if(v?.id == R.id.img_reload || v?.id == R.id.text_reload_description) {
            getQAndA()
        }
    }

    private fun getQAndA() {
        ApiCaller(QA()).dispatch(object : ApiCaller.Callback<QA.Response> {
            override fun isSuccessful(response: QA.Response) {
                errView?.visibility = View.GONE

                // The first success builds the adapter and attaches it to the pager. Later
                // successes pass the new data to updateData.
                if (adapter == null) {
                    adapter = QAPagerAdapter(response.data)
                    vpMenu?.adapter = adapter
                } else {
                    adapter?.updateData(response.data)
                }

                // Runs after every success, so the tabs are linked to the pager on the first load
                // and on each reload.
                setWithViewPager(vpMenu)
            }

            // All three failure callbacks only show the error view. Pager content from an earlier
            // success is left as it is.
            override fun isFail(response: BaseApi.ApiResponse) {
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

    override fun initEvent() {

    }

}
