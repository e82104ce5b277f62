/*
 * Base for point screens built on a header fragment. It inflates the subclass layout into a view
 * stub, sizes the tab strip and the two buttons as percentages of the display, and shows or hides
 * the tabs as the subclass asks. setWithViewPager gives each pager page a custom tab view.
 * setUserPoint stores a new total on the logged-in user and then renders the total, expiring
 * points and expiry date.
 */
package com.lanrivio.memberapp

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanrivio.memberapp.util.DateUtil
import java.text.NumberFormat

abstract class PointBaseFragment(private val layout: Int) : HeaderBaseFragment(R.layout.fragment_point_base) {

    override val initTitleName: String = ""

    override val initShowBack: Boolean = false

    abstract val initShowTabLayout: Boolean

    abstract val initFirstButtonTitle: String

    abstract val initSecondButtonTitle: String

    private val vs: ViewStub? by bindView(R.id.view_stub)
    private val tl: TabLayout? by bindView(R.id.tl)
    val firstButton by bindView<Button>(R.id.first_button)
    val secondButton by bindView<Button>(R.id.second_button)
    private val memberPoint by bindView<TextView>(R.id.member_point)
    private val memberExpiredPoint by bindView<TextView>(R.id.member_expired_point)
    private val memberPointExpiredDate by bindView<TextView>(R.id.member_expired_date_of_point)

    override fun initView(view: View) {
        super.initView(view)
        tl?.apply {
            resizeByDisplayPercent(this, heightPercent = 10f)
        }
        // Scrollable mode is fixed here for every subclass, unlike the choice TabBaseFragment
        // makes per subclass.
        tl?.tabMode = TabLayout.MODE_SCROLLABLE

        isShowTab = initShowTabLayout
        firstButton?.text = initFirstButtonTitle
        secondButton?.text = initSecondButtonTitle

        firstButton?.let { resizeByDisplayPercent(it, heightPercent = 3.7f) }
        secondButton?.let { resizeByDisplayPercent(it, heightPercent = 3.7f) }

        // The constructor's layout is the subclass content, while the outer layout is always
        // fragment_point_base.
        vs?.layoutResource = layout
        // A stub inflates only once, so a repeated initView would throw here; the exception is
        // logged and the content already inflated stays in place.
        try {
            vs?.inflate()
        } catch (e: Exception) {
            Log.d("Mirabel", "viewstub 重複加載：${e.message}")
        }
    }

    /**
     * The setter applies visibility at once; if the tab strip is not bound, only the flag is
     * stored.
     */
    var isShowTab: Boolean = false
        set(value) {
            field = value
            tl?.visibility = if (isShowTab) View.VISIBLE else View.GONE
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
        // With autoRefresh false, the tabs are not rebuilt when the adapter changes, so the custom
        // views set below are kept.
        tl?.setupWithViewPager(vp, false)
        vp?.apply {
            adapter?.apply {
                // A null adapter or zero count leaves the tabs as setupWithViewPager made them.
                for (i in 0 until count) {
                    tl?.getTabAt(i)?.customView = getTabView(this.getPageTitle(i).toString())
                }
            }
        }
    }

    fun setUserPoint(totalPoint: Int, expiredPoint: Int = 0, expiredDate: String = "") {
        // userInfo must be set or this throws; the total is saved through upgrade before the
        // context check, so it is stored even when the fragment is detached.
        app.loginManager.userInfo!!.apply {
            totalBonus = totalPoint
            app.loginManager.upgrade(this)
        }
        context ?: return

        // The number is formatted in the default locale, e.g. 12345 becomes 12,345 in an English
        // locale.
        memberPoint?.text = getString(R.string.point_base_total_point) + NumberFormat.getNumberInstance().format(totalPoint)
        memberExpiredPoint?.text = getString(R.string.point_base_expired_point) + NumberFormat.getNumberInstance().format(expiredPoint)
        // An empty expiredDate leaves only the label; otherwise the date goes through DateUtil
        // with DateEnum.D.
        memberPointExpiredDate?.text = "${getString(R.string.point_base_expired_date_of_point)}${if (expiredDate != "") DateUtil.getFormatString(expiredDate, DateUtil.DateEnum.D) else ""}"
    }
}
