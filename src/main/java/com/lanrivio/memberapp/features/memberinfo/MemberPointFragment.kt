/*
 * Hosts a pager of monthly point pages for the current month and the five before it, plus buttons
 * that lead to the point description and to coupon exchange. On each resume it rebuilds the month
 * list. It then posts work to the pager's message queue that creates a fresh
 * MemberPointPagerAdapter, passes the pager to setWithViewPager and loads the visible page. Later
 * page selections reload their page through the same adapter. The adapter reports balances back
 * through userBonus, which forwards them to setUserPoint.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.data.ConstantValue
import com.lanrivio.memberapp.PointBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberPointPagerAdapter
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.features.coupon.CouponFragment
import com.lanrivio.memberapp.features.setting.PointDescriptionFragment
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class MemberPointFragment : PointBaseFragment(R.layout.fragment_member_point){
    override val initShowTabLayout: Boolean = true
    override val initFirstButtonTitle: String = ConstantValue.SETTING_POINT_DESCRIPTION
    override val initSecondButtonTitle: String = ConstantValue.MEMBER_TICKET_CHANGE
    private val viewPager: ViewPager? by bindView(R.id.view_pager)
    private var monthList: ArrayList<Date> = arrayListOf<Date>()
    private val userBonus = object: MemberPointPagerAdapter.UserBonus{
        override fun getBonus(totalBonus: Int?, nearlyExpiredBonus: Int?, nearlyExpiredAt: String?) {
            // A null total falls back to the logged-in user's stored total. A non-null total needs
            // both expiry values to be non-null, or the !! operator throws.
            if(totalBonus == null) setUserPoint(app.loginManager.userInfo!!.totalBonus)
            else setUserPoint(totalBonus, nearlyExpiredBonus!!, nearlyExpiredAt!!)
        }
    }
    override fun initEvent() {
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                val adapter = viewPager?.adapter as MemberPointPagerAdapter?
                if (adapter != null) {
                   adapter.reloadPage(viewPager?.currentItem)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

    }

    override fun onClick(view: View?) {
        if(checkClickAtSameTime()) return
        when (view?.id) {
            R.id.first_button -> {
                (parentFragment as MemberInfoFragment).add(PointDescriptionFragment())
            }
            R.id.second_button -> {
                // Only Simple members reach the coupon page, and every other member type gets the
                // upgrade dialog. Both button paths cast parentFragment to MemberInfoFragment and
                // throw if the parent is another type.
                if(app.loginManager.memberType == LoginManager.MemberType.Simple){
                    (parentFragment as MemberInfoFragment).replace(CouponFragment())
                }else{
                    showUpgradeDialog()
                }
            }
        }
    }

    private fun getMonth(){
        monthList.clear()
        val calendar = Calendar.getInstance()
        monthList.add(calendar.time) // 本月
        // Five steps back give six entries in all. Calendar.add clamps the day, so starting from
        // day 31, a shorter month lands on its last day.
        for (i in 0..4){
            calendar.add(Calendar.MONTH, -1)
            monthList.add(calendar.time) //　前五個月
        }
    }

    override fun onResume() {
        super.onResume()
        getMonth()
        viewPager?.setCurrentItem(0)
        this.viewPager?.post {
            val adapter = MemberPointPagerAdapter(monthList, userBonus)
            this.viewPager?.adapter = adapter
            setWithViewPager(this.viewPager)
            // Setting an adapter does not fire onPageSelected, so the first page is loaded here
            // directly.
            val mAdapter = viewPager?.adapter as MemberPointPagerAdapter?
            mAdapter?.reloadPage(viewPager?.currentItem)
        }
    }





}
