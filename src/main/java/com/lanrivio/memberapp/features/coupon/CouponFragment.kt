/*
 * Shows the member's exchangeable bonus coupons in a tabbed pager and keeps a basket of picked
 * coupons that is shared with `app.loginManager.couponCar`. `getCouponList` fetches the list and
 * caches the point totals and a flattened coupon list. It then shows either the pager or an error
 * layout, and passes the same figures to `couponChangeFragment`. Add and minus clicks from the
 * adapter edit the basket, write it back, and slide the selection bar in or out. The exchange
 * button opens a new `CouponChangeFragment` carrying the cached totals and coupons.
 */
package com.lanrivio.memberapp.features.coupon

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.PointBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.CouponPagerAdapter
import com.lanrivio.memberapp.adapters.CouponRecyclerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.BonusCouponList
import com.lanrivio.memberapp.data.ConstantValue
import com.lanrivio.memberapp.features.memberinfo.MemberCouponChangeActivity
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberPointFragment
import com.lanrivio.memberapp.model.CouponInfo

class CouponFragment : PointBaseFragment(R.layout.fragment_coupon) {

    override val initShowTabLayout = true
    override val initFirstButtonTitle = ConstantValue.MEMBER_POINT_RECORD
    override val initSecondButtonTitle = ConstantValue.MEMBER_TICKET

    private val viewPager: ViewPager? by bindView(R.id.view_pager)

    private val selectCouponLayout: LinearLayout? by bindView(R.id.select_coupon_layout)

    private val couponChange: Button? by bindView(R.id.coupon_change)
    private val apiFailLayout: ConstraintLayout? by bindView(R.id.internet_error_layout)

    private val textChangeCouponCount: TextView? by bindView(R.id.text_change_count)
    val imgReload: ImageView? by bindView(R.id.img_reload)
    val textReload: TextView? by bindView(R.id.text_reload_description)

    /**
     * Totals from the last successful fetch; they are handed to exchange screens both by direct
     * call and in a Bundle.
     */
    private var totalBonus = 0
    private var nearlyExpiredBonus= 0
    /**
     * Flattened list of every coupon from all non-null sub-lists of the last response; it is
     * cleared before each refill.
     */
    private val responseData = arrayListOf<CouponInfo>()
    private var nearlyExpiredAt = ""

    /**
     * Receives `getCouponListSuccess` or `getCouponListFail` on each fetch result; this instance
     * is not the one added on the exchange click.
     */
    private val couponChangeFragment by lazy { CouponChangeFragment() }
    /**
     * Lazily created once and kept, so repeated tab clicks reuse the same child fragment.
     */
    private val memberPointFragment by lazy { MemberPointFragment() }
    private val memberCoupon by lazy { MemberCouponFragment() }


    private var pagerAdapter: CouponPagerAdapter? = null


    // Slides the selection bar in or out; while an animation runs, only the visibility is updated
    // and the last requested state is slid to once the running slide ends
    var isOpenSelectLayout = false
        set(value) {
            // The target is recorded before any checks, so a request made mid-slide is still acted
            // on when the slide ends.
            selectLayoutTarget = value
            if (!selectLayoutIsAnimated && isOpenSelectLayout != value) {
                selectCouponLayout?.apply {
                    // Opening slides from one bar-height below (e.g. height 120 gives translationY
                    // 120 to 0), and closing reverses it.
                    val startY = if (value) this.height.toFloat() else 0f
                    val endY = if (value) 0f else this.height.toFloat()
                    val animate = ObjectAnimator.ofFloat(
                        selectCouponLayout,
                        "translationY",
                        startY,
                        endY
                    )
                    animate.duration = 300
                    animate.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            // The backing field changes only when the slide ends, so the getter
                            // reports the old state for the full 300 ms.
                            field = value
                            selectLayoutIsAnimated = false
                            selectCouponLayout?.isVisible = value
                            // If the target was flipped during the slide, the setter is called
                            // again to start the opposite slide.
                            if (selectLayoutTarget != value) isOpenSelectLayout = selectLayoutTarget
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                            selectLayoutIsAnimated = true
                            selectCouponLayout?.isVisible = true
                        }
                    })
                    animate.start()
                }

            } else {
                // Reached while a slide is running or when the state is unchanged; only visibility
                // is applied.
                selectCouponLayout?.isVisible = value
            }
        }
    private var selectLayoutIsAnimated = false
    private var selectLayoutTarget = false

    // Coupons picked for exchange, keyed by coupon code
    private lateinit var selectCoupon: MutableMap<String, CouponInfo>
    /**
     * Re-reads the shared basket on every resume, so this map matches the login manager's copy.
     */
    override fun onResume() {
        super.onResume()
        selectCoupon = app.loginManager.couponCar
    }

    override fun initView(view: View) {
        super.initView(view)

        couponChange
        selectCoupon = app.loginManager.couponCar
        selectCouponLayout?.resizeByDisplayPercent(heightPercent = 10f)
        getCouponList()

    }

    fun setCoupon() {
        // Writes the basket back first, so the shared copy and the count label stay in step.
        app.loginManager.updateCouponCar(selectCoupon)
        updateSelectCount()
    }

    fun updateSelectCount() {
        // Sums each entry's `count`, not the number of entries: codes with counts 2 and 3 give 5.
        var sum = 0
        selectCoupon.values.forEach {
            sum += it.count
        }
        textChangeCouponCount?.text = "共選擇${sum}張兌換券"
    }

    override fun initEvent() {

    }

    override fun onClick(view: View?) {
        // Returns early whenever `checkClickAtSameTime` reports true.
        if (checkClickAtSameTime()) return
        when (view?.id) {
            R.id.first_button -> {
                (parentFragment as MemberInfoFragment).replace(memberPointFragment)
            }
            R.id.second_button -> {
                (parentFragment as MemberInfoFragment).replace(memberCoupon)
            }
            R.id.coupon_change -> {
                // A fresh fragment is built per click and gets the data twice: by direct call and
                // through the Bundle below.
                var fragment = CouponChangeFragment()
                fragment.getCouponListSuccess(
                    totalBonus,
                    nearlyExpiredBonus,
                    nearlyExpiredAt,
                    responseData
                )

                // `dataIsNull` reflects the last fetch result, so an empty list is also signalled
                // to the new fragment.
                if (dataIsNull) {
                    fragment.getCouponListFail(dataIsNull)
                }
                val bundle = Bundle()
                bundle.putInt(CouponChangeFragment.BUNDLE_TOTALBONUS, totalBonus)
                bundle.putInt(CouponChangeFragment.BUNDLE_EXPIRED_BONUS, nearlyExpiredBonus)
                bundle.putString(CouponChangeFragment.BUNDLE_EXPIRED_DATE, nearlyExpiredAt)
                bundle.putParcelableArrayList(
                    CouponChangeFragment.BUNDLE_RESPONSE_DATA,
                    responseData
                )
                fragment.arguments = bundle
                (parentFragment as MemberInfoFragment).add(fragment)

            }
        }
    }

    /**
     * Copies basket counts onto the freshly fetched items by code, so a reload shows earlier
     * picks; sub-lists with null data are skipped.
     */
    fun updateDataCount(response: BonusCouponList.Response) {
        response.data.forEach { couponList ->
            if (couponList.data != null)
                couponList.data.forEach {
                    if (selectCoupon.containsKey(it.code)) {
                        it.count = selectCoupon[it.code]!!.count
                    }
                }
        }
    }

    fun setAdapter(response: BonusCouponList.Response) {
        // Runs on the pager's message queue, so nothing happens if the pager isn't bound; counts
        // are merged before the adapter is built so it sees them.
        viewPager?.post {
            updateSelectCount()
            updateDataCount(response)
            pagerAdapter = CouponPagerAdapter(response.data, itemClick)
            viewPager?.adapter = pagerAdapter
            this@CouponFragment.setWithViewPager(viewPager)
            // Opens the bar when the basket is non-empty after reload, and closes it otherwise.
            isOpenSelectLayout = !selectCoupon.isEmpty()
        }
    }

    fun getCouponList() {
        ApiCaller(BonusCouponList()).dispatch(object :
            ApiCaller.Callback<BonusCouponList.Response> {
            override fun isSuccessful(response: BonusCouponList.Response) {
                totalBonus = response.totalBonus
                nearlyExpiredBonus = response.nearlyExpiredBonus
                nearlyExpiredAt = response.nearlyExpiredAt
                setUserPoint(
                    response.totalBonus,
                    response.nearlyExpiredBonus,
                    response.nearlyExpiredAt
                )
                // A success with null data is treated as "no coupons": the error layout shows the
                // empty message and the exchange fragment gets an empty list.
                if (response.data == null) {
                    setGetAPIError(true, dataIsNull = true)
                    responseData.clear()
                    couponChangeFragment.getCouponListSuccess(
                        response.totalBonus,
                        response.nearlyExpiredBonus,
                        response.nearlyExpiredAt,
                        responseData
                    )
                } else {
                    setGetAPIError(false)
                    // `setAdapter` only posts work, so the adapter is built after `responseData`
                    // is refilled below; it reads `response.data`, not `responseData`.
                    setAdapter(response)
                    responseData.clear()
                    response.data.forEach { couponList ->
                        if (couponList.data != null)
                            responseData.addAll(couponList.data)
                    }
                    couponChangeFragment.getCouponListSuccess(
                        response.totalBonus,
                        response.nearlyExpiredBonus,
                        response.nearlyExpiredAt,
                        responseData
                    )
                }
            }

            // Failures, null responses and network errors all show the reload layout, with
            // `dataIsNull` false.
            override fun isFail(response: BaseApi.ApiResponse) {
                setGetAPIError(true, dataIsNull = false)
            }

            override fun isNull() {
                setGetAPIError(true, dataIsNull = false)
            }

            override fun isNetworkError() {
                setGetAPIError(true, dataIsNull = false)
            }

        }).work(requireContext())
    }

    var setEnableActivity = false
    /**
     * Records the kind of the last error, and is read by the exchange click.
     */
    private var dataIsNull = false
    private fun setGetAPIError(isError: Boolean, dataIsNull: Boolean = false) {
        if (isError) {
            // On any error, the bar is closed and the point display falls back to the stored user
            // info; the `!!` throws if that info is null.
            isOpenSelectLayout = false
            setUserPoint(app.loginManager.userInfo!!.totalBonus)
        }

        apiFailLayout?.isVisible = isError
        viewPager?.isGone = isError
        // True selects the empty-list icon and text; false selects the reload icon and
        // network-error text and notifies `couponChangeFragment`.
        if (dataIsNull) {
            imgReload?.setImageResource(R.drawable.ic_no_point)
            textReload?.text = "目前沒有可兌換票券喔"

        } else {
            imgReload?.setImageResource(R.drawable.vector_ic_reload)
            textReload?.setText(R.string.internet_error)
            couponChangeFragment.getCouponListFail(dataIsNull)
        }

        this.dataIsNull = dataIsNull
        // The tab row is hidden whenever the error layout is shown.
        isShowTab = !(isError)
    }

    val itemClick = object : CouponRecyclerAdapter.ItemClick {
        override fun onAddClick(couponItem: CouponInfo) {
            // The basket stores the adapter's own item keyed by code, so later count changes on
            // that item show up here; a null code throws.
            selectCoupon.put(couponItem.code!!, couponItem)
            isOpenSelectLayout = !selectCoupon.isEmpty()
            setCoupon()
        }

        override fun onMinusClick(couponItem: CouponInfo) {

            // An entry is removed only once its count reaches 0 (e.g. 1 to 0); otherwise it is put
            // again, even at count 0 if the code was absent.
            if (selectCoupon.containsKey(couponItem.code) && couponItem.count == 0) {
                selectCoupon.remove(couponItem.code)
            } else {
                selectCoupon.put(couponItem.code!!, couponItem)
            }
            isOpenSelectLayout = !selectCoupon.isEmpty()
            setCoupon()
        }

        override fun onInfoClick(couponItem: CouponInfo) {
            var intent = Intent(requireContext(), MemberCouponChangeActivity::class.java)
            // The whole coupon is passed under "EXTRA_DATA" to the detail activity.
            intent.putExtra("EXTRA_DATA", couponItem)
            startActivity(intent)
        }

    }

    /**
     * Reloads the shared basket before fetching, so `updateDataCount` merges the latest picks.
     */
    fun updateSelectCoupon() {
        selectCoupon = app.loginManager.couponCar
        getCouponList()
    }


}
