/*
 * Shows the coupons held in the member's exchange cart, totals the points they cost, and sends the
 * exchange request. onResume passes the bundle arguments to getCouponListSuccess. That method
 * checks each cart entry against its expiry date and the server's coupon list, then fills
 * couponArray with unusable entries at the front. The adapter's add, minus and delete callbacks
 * change selectCoupon and couponArray, and setCoupon writes the cart back and recomputes the point
 * total. The confirm button checks the selection before anything is sent; the API result decides
 * whether a failure list is shown or the screen goes straight to the member coupon page.
 */
package com.lanrivio.memberapp.features.coupon

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.PointBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.CouponChangeRecyclerAdapter
import com.lanrivio.memberapp.adapters.DialogCouponExchangeRecyclerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.CouponExchange
import com.lanrivio.memberapp.data.ConstantValue
import com.lanrivio.memberapp.features.memberinfo.MemberActiveFragment
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberPointFragment
import com.lanrivio.memberapp.model.CouponInfo
import com.lanrivio.memberapp.util.DateUtil
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class CouponChangeFragment : PointBaseFragment(R.layout.fragment_coupon_change) {

    /**
     * Keyed by coupon code and taken from loginManager.couponCar in getCouponListSuccess; it is
     * lateinit, so the itemClick handlers must not run before that method has been called.
     */
    internal lateinit var selectCoupon: MutableMap<String, CouponInfo>
    /**
     * The rows handed to CouponChangeRecyclerAdapter; getCouponListSuccess puts deleted, expired
     * and sold-out entries before usable ones.
     */
    internal val couponArray = ArrayList<CouponInfo>()
    /**
     * Sum of count * bonus over couponArray; only updateExchangePoint recomputes it, and
     * checkIsCouponCanChange compares it with the user's totalBonus.
     */
    private var exchangeBonus: Double = 0.0
    internal val recyclerView: RecyclerView? by bindView(R.id.recycler_view)
    private val continueLayout: LinearLayout? by bindView(R.id.continue_layout)
    private val back: LinearLayout? by bindView(R.id.layout_back)
    private val confirm: LinearLayout? by bindView(R.id.layout_change_confirm)
    private val textChangePoint: TextView? by bindView(R.id.text_change_point_total)

    /**
     * Built lazily and kept, so repeated tab clicks reuse the same fragment instance instead of
     * creating a new one.
     */
    private val memberPointFragment: MemberPointFragment by lazy { MemberPointFragment() }
    private val memberCoupon: MemberCouponFragment by lazy { MemberCouponFragment() }

    /**
     * Used as the positive button title in both adjustment dialogs of checkIsCouponCanChange.
     */
    private val DIALOG_ADJUST_CONTENT = "調整項目"
    /**
     * Shared message for every failure path of the exchange call: isFail, isNull and
     * isNetworkError.
     */
    private val DIALOG_EXCHANGE_FAIL = "發生錯誤，請至票券匣確認是否兌換成功，或確認網路狀態，並再試一次"

    override fun initView(view: View) {
        super.initView(view)
        back
        confirm
        continueLayout?.resizeByDisplayPercent(0f, 10f)

        recyclerView?.layoutManager = LinearLayoutManager(context)
    }

    override fun initEvent() {}

    override val initFirstButtonTitle: String = ConstantValue.MEMBER_POINT_RECORD

    override val initSecondButtonTitle: String = ConstantValue.MEMBER_TICKET

    override val initShowTabLayout: Boolean
        get() = false

    /**
     * Routes the tab buttons, back and confirm; every branch casts parentFragment to
     * MemberInfoFragment, so this fragment must be hosted there.
     */
    override fun onClick(view: View?) {

        // Drops a click that lands at the same time as another, so one tap cannot start two
        // navigations or two dialogs.
        if (checkClickAtSameTime())
            return

        when (view?.id) {
            R.id.second_button -> {
                (parentFragment as MemberInfoFragment).backToPrev()
                (parentFragment as MemberInfoFragment).replace(memberCoupon)
            }

            R.id.first_button -> {
                (parentFragment as MemberInfoFragment).backToPrev()
                (parentFragment as MemberInfoFragment).replace(memberPointFragment)
            }
            R.id.layout_back -> {
                (parentFragment as MemberInfoFragment).backToPrev()
                // The cast needs a fragment tagged "CouponFragment" in the parent's child manager;
                // if the lookup returns null the cast throws.
                val couponFragment = (parentFragment as MemberInfoFragment).childFragmentManager.findFragmentByTag("CouponFragment") as CouponFragment
                couponFragment.updateSelectCoupon()
            }
            R.id.layout_change_confirm -> {
                checkIsCouponCanChange()
            }
        }
    }

    /**
     * Checks the selection and shows one of three dialogs. Any row marked isDelete, or limited
     * with no unused count, blocks the exchange. A total above the user's points also blocks it.
     * Otherwise a confirmation list is shown. The result is true only when the confirmation dialog
     * is opened.
     */
    private fun checkIsCouponCanChange(): Boolean {
        val exchangeArray = ArrayList<DialogCouponExchangeRecyclerAdapter.CouponExchangeItem>()

        var isDelete = false
        var isUnused = false
        couponArray.forEach {
            if (it.isDelete) {
                isDelete = true
            }
            // A limited coupon with unUsedCount 0 counts as sold out even though it is not
            // deleted.
            if (it.limited && it.unUsedCount < 1) {
                isUnused = true
            }
            // Only rows with a positive count go into the dialog list; the last field joins the
            // bonus and the coupon text, so bonus 300 with text "X" gives "300點X".
            if (it.count > 0) {
                exchangeArray.add(DialogCouponExchangeRecyclerAdapter.CouponExchangeItem(it.code, it.name, it.count, null, "${it.bonus}點${it.text}"))
            }
        }

        // Nothing selected (all counts zero, or an empty list): no dialog is shown and nothing
        // happens.
        if (exchangeArray.isEmpty()) {
            return false
        }

        if (isDelete || isUnused) {
            // When both problems are present, the expired message wins because isDelete is checked
            // first.
            val showText = if (isDelete) R.string.coupon_expired else R.string.coupon_empty

            showDialog(null, "兌換商品含有" + getString(showText) + "商品，請重新調整", object : DialogButtonControl {
                override val showPositiveButton: Boolean
                    get() = true
                override val positiveTitle: String
                    get() = DIALOG_ADJUST_CONTENT
                override val showNegativeButton: Boolean
                    get() = false
                override val negativeTitle: String?
                    get() = null

                override fun negativeClick(dialog: AlertDialog) {
                }

                override fun positiveClick(dialog: AlertDialog) {
                }
            })
            return false
        } else if (exchangeBonus > app.loginManager.userInfo!!.totalBonus) {
            showDialog(null, "點數不足" + NumberFormat.getNumberInstance().format(exchangeBonus - app.loginManager.userInfo!!.totalBonus) + "點，完成集點任務獲得更多點數，或調整票券數量繼續兌換。", object : DialogButtonControl {
                override val showPositiveButton: Boolean
                    get() = true
                override val positiveTitle: String
                    get() = DIALOG_ADJUST_CONTENT
                override val showNegativeButton: Boolean
                    get() = true
                override val negativeTitle: String?
                    get() = ConstantValue.MEMBER_MISSION

                // The negative button here leads to the mission page rather than just closing the
                // dialog.
                override fun negativeClick(dialog: AlertDialog) {
                    (parentFragment as MemberInfoFragment).replace(MemberActiveFragment())
                }

                override fun positiveClick(dialog: AlertDialog) {
                }
            })
            return false
        } else {
            // Shows the points to be used and the balance after the exchange, e.g. 1200 - 500
            // gives 500.
            val dialogBuilder = getCouponListDialog(exchangeArray, "兌換內容清單", NumberFormat.getNumberInstance().format(exchangeBonus), NumberFormat.getNumberInstance().format(app.loginManager.userInfo!!.totalBonus - exchangeBonus), false)

            // Only this button sends the request; the negative button just dismisses the dialog.
            dialogBuilder.setPositiveButton("確認兌換") { _, _ ->
                sendCouponExchangeAPI()
            }
            dialogBuilder.setNegativeButton("取消兌換", null)

            val dialog = dialogBuilder.create()
            dialog.window?.decorView?.apply {
                // Immersive flags on the dialog's decor view keep the navigation bar hidden while
                // the dialog is up.
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
            }
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            return true
        }
    }

    /**
     * Builds, but does not show, the dialog used for both the confirmation list and the failure
     * list. A null exchangeBonus or remainBonus hides its row. failDialog goes to the adapter so
     * it can render the failure columns.
     */
    private fun getCouponListDialog(exchangeArray: ArrayList<DialogCouponExchangeRecyclerAdapter.CouponExchangeItem>, title: String, exchangeBonus: String?, remainBonus: String?, failDialog: Boolean): AlertDialog.Builder {
        val inflater = requireActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val content = inflater.inflate(R.layout.dlg_coupon_exchange, null, false)
        val textRemainBonus = content.findViewById<TextView>(R.id.text_remain_bonus)
        val textUseBonus = content.findViewById<TextView>(R.id.text_use_bonus)
        val textTitle = content.findViewById<TextView>(R.id.title)
        val exchangeRecycler = content.findViewById<RecyclerView>(R.id.recycler_view)
        val remainBonusLayout = content.findViewById<LinearLayout>(R.id.remain_bonus_layout)
        val useBonusLayout = content.findViewById<LinearLayout>(R.id.use_bonus_layout)

        textTitle.text = title
        if (exchangeBonus == null) {
            useBonusLayout.visibility = View.GONE
        } else {
            useBonusLayout.visibility = View.VISIBLE
            textUseBonus.text = exchangeBonus
        }
        if (remainBonus == null) {
            remainBonusLayout.visibility = View.GONE
        } else {
            remainBonusLayout.visibility = View.VISIBLE
            textRemainBonus.text = remainBonus
        }

        exchangeRecycler.adapter = DialogCouponExchangeRecyclerAdapter(context!!, exchangeArray, failDialog)
        exchangeRecycler.layoutManager = LinearLayoutManager(context)

        val layoutParams = exchangeRecycler.layoutParams as ConstraintLayout.LayoutParams
        // With more than four rows the list is capped at a third of the screen height, e.g. 1920
        // px gives 640 px, so the buttons stay reachable.
        if (exchangeArray.size > 4) {
            layoutParams.height = context!!.resources.displayMetrics.heightPixels / 3
            exchangeRecycler.layoutParams = layoutParams
        }

        Log.d(TAG, "exchangeArray: $exchangeArray")
        val dialogBuilder = AlertDialog.Builder(context!!)
        dialogBuilder.setView(content)
        return dialogBuilder
    }

    /**
     * Rebuilds the list from the fragment arguments on every resume, so returning to this screen
     * redraws the cart from the stored response.
     */
    override fun onResume() {
        super.onResume()
        recyclerView?.visibility = View.VISIBLE

        arguments?.run {
            getCouponListSuccess(
                getInt(BUNDLE_TOTALBONUS),
                getInt(BUNDLE_EXPIRED_BONUS),
                getString(BUNDLE_EXPIRED_DATE),
                getParcelableArrayList(BUNDLE_RESPONSE_DATA))
        }
    }

    /**
     * Callbacks from CouponChangeRecyclerAdapter; each path ends in setCoupon, so the cart and the
     * point total never lag behind the rows.
     */
    val itemClick = object : CouponChangeRecyclerAdapter.ItemClick {
        override fun onDeleteClick(couponItem: CouponInfo) {
            // Unusable rows (deleted, or limited with none left) are removed at once; usable ones
            // ask for confirmation first.
            if (couponItem.isDelete || couponItem.limited && couponItem.unUsedCount < 1) {
                selectCoupon.remove(couponItem.code)
                couponArray.remove(couponItem)
                // The cart and total are updated before the adapter redraws, so the footer and the
                // rows stay in sync.
                setCoupon()
                recyclerView?.adapter?.notifyDataSetChanged()
            } else {
                showDialog(null, "是否確認刪除\n" + couponItem.name, object : DialogButtonControl {
                    override val showPositiveButton: Boolean
                        get() = true
                    override val positiveTitle: String?
                        get() = "確認刪除"
                    override val showNegativeButton: Boolean
                        get() = true
                    override val negativeTitle: String?
                        get() = null

                    override fun positiveClick(dialog: AlertDialog) {
                        selectCoupon.remove(couponItem.code)
                        couponArray.remove(couponItem)
                        setCoupon()
                        recyclerView?.adapter?.notifyDataSetChanged()
                    }

                    override fun negativeClick(dialog: AlertDialog) {

                    }
                })
            }
        }

        override fun onAddClick(couponItem: CouponInfo) {
            // Stores the row object itself under its code; the code must be non-null or the !!
            // throws.
            selectCoupon[couponItem.code!!] = couponItem
            setCoupon()
        }

        override fun onMinusClick(couponItem: CouponInfo) {
            // A row whose count has dropped to zero leaves the cart; any other minus re-stores it
            // with its current count.
            if (selectCoupon.containsKey(couponItem.code) && couponItem.count == 0) {
                selectCoupon.remove(couponItem.code)
            } else {
                selectCoupon[couponItem.code!!] = couponItem
            }
            setCoupon()
        }
    }

    /**
     * Sends every row with a positive count as code/quantity pairs and handles the three failure
     * callbacks with one message.
     */
    private fun sendCouponExchangeAPI() {
        val data = ArrayList<CouponExchange.Request.Item>()
        couponArray.forEach {
            if (it.count > 0) {
                data.add(CouponExchange.Request.Item(it.code, it.count))
            }
        }
        ApiCaller(CouponExchange())
            .setRequest(CouponExchange.Request(data))
            .dispatch(object : ApiCaller.Callback<CouponExchange.Response> {
                override fun isSuccessful(response: CouponExchange.Response) {
                    // The cart is cleared as soon as the server answers, even if only part of it
                    // was exchanged.
                    app.loginManager.updateCouponCar(null)
                    // Read before setUserPoint, so that preExchangeBonus - response.totalBonus is
                    // the points spent, e.g. 1200 - 700 gives 500.
                    val preExchangeBonus = app.loginManager.userInfo!!.totalBonus
                    setUserPoint(response.totalBonus, response.nearlyExpiredBonus, response.nearlyExpiredAt)

                    val exchangeArray = ArrayList<DialogCouponExchangeRecyclerAdapter.CouponExchangeItem>()

                    var isExchangeFail = false
                    if (response.items != null) {
                        for (item in response.items!!) {
                            // An item counts as failed when fewer (or more) were exchanged than
                            // asked for; only those items are listed.
                            if (item.quantity != item.exchanged) {
                                isExchangeFail = true
                                exchangeArray.add(DialogCouponExchangeRecyclerAdapter.CouponExchangeItem(item.code, item.name, item.quantity, item.exchanged, ""))
                            }
                        }
                    }

                    // With a partial failure the user sees the failure list and reaches the coupon
                    // page only through its button; otherwise navigation happens at once.
                    if (isExchangeFail) {
                        val dialogBuilder = getCouponListDialog(
                            exchangeArray,
                            "兌換失敗清單",
                            NumberFormat.getNumberInstance().format(preExchangeBonus - response.totalBonus),
                            null,
                            true
                        )

                        dialogBuilder.setPositiveButton(getString(R.string.make_sure)) { _, _ ->
                            (parentFragment as MemberInfoFragment).backToPrev()
                            (parentFragment as MemberInfoFragment).replace(MemberCouponFragment())
                        }

                        val dialog = dialogBuilder.create()
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.window?.decorView?.apply {
                            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE
                        }
                        dialog.show()
                    } else {
                        (parentFragment as MemberInfoFragment).backToPrev()
                        (parentFragment as MemberInfoFragment).replace(MemberCouponFragment())
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    showDialog(null, DIALOG_EXCHANGE_FAIL, null)
                }

                override fun isNull() {
                    showDialog(null, DIALOG_EXCHANGE_FAIL, null)
                }

                override fun isNetworkError() {
                    showDialog(null, DIALOG_EXCHANGE_FAIL, null)
                }

            }).work(requireContext())
    }

    /**
     * Writes the current selection back to the login manager and refreshes the point total; the
     * itemClick handlers call it after every change.
     */
    fun setCoupon() {
        app.loginManager.updateCouponCar(selectCoupon)
        updateExchangePoint()
    }

    /**
     * Example: rows with count 2 at 300 points and count 1 at 500 points give 1100, shown with the
     * default locale's grouping.
     */
    private fun updateExchangePoint() {
        exchangeBonus = 0.0
        couponArray.forEach {
            exchangeBonus += (it.count * it.bonus).toDouble()
        }

        textChangePoint?.text = "使用 " + NumberFormat.getNumberInstance().format(exchangeBonus) + " 點"
    }

    /**
     * Fills the list from the cart, using couponList only to confirm which cart entries still
     * exist and to update their unused count.
     */
    fun getCouponListSuccess(totalBonus: Int, nearlyExpiredBonus: Int = 0, nearlyExpiredAt: String? = "", couponList: List<CouponInfo>?) {
        selectCoupon = app.loginManager.couponCar

        // Skipped when the fragment is detached, so a late response does not touch views or
        // resources.
        context?.let {
            recyclerView?.visibility = View.VISIBLE
            couponArray.clear()
            setUserPoint(totalBonus, nearlyExpiredBonus, nearlyExpiredAt ?: "")

            for (cardItem in app.loginManager.couponCar.values) {
                val calendar = Calendar.getInstance()
                // expiredAt must be non-null. Adding one day keeps a coupon usable through the
                // whole of its expiry date; it turns expired from midnight of the next day.
                calendar.time = DateUtil.getDate(cardItem.expiredAt!!, DateUtil.DateEnum.D)
                calendar.add(Calendar.DATE, 1)
                if (calendar.time.time < Date().time) {
                    // Expired entries are flagged and prepended, so they show first; prepending
                    // also reverses their order among themselves.
                    couponArray.add(0, cardItem)
                    cardItem.isDelete = true
                } else {
                    // Assumed deleted until the same code is found in couponList, and that match
                    // also supplies the fresh unUsedCount.
                    cardItem.isDelete = true
                    couponList?.let {
                        for (couponItem in couponList) {
                            if (couponItem.code == cardItem.code) {
                                cardItem.isDelete = false
                                cardItem.unUsedCount = couponItem.unUsedCount
                            }
                        }
                    }
                    // Entries not found on the server, or limited with none left, join the expired
                    // ones at the top; usable entries are appended in cart order.
                    if (cardItem.isDelete || cardItem.limited && cardItem.unUsedCount < 1) {
                        couponArray.add(0, cardItem)
                    } else {
                        couponArray.add(cardItem)
                    }
                }
            }
            // A new adapter is created on each call, so the rows reflect the rebuilt couponArray.
            recyclerView?.adapter = CouponChangeRecyclerAdapter(requireContext(), couponArray, itemClick)
            updateExchangePoint()
        }
    }

    /**
     * Shows the stored point balance and hides the list; dataIsNull does not change what happens.
     */
    fun getCouponListFail(dataIsNull: Boolean) {
        context?.let {
            setUserPoint(app.loginManager.userInfo!!.totalBonus)
            recyclerView?.visibility = View.GONE
        }
    }

    /**
     * Bundle keys read in onResume and passed on to getCouponListSuccess.
     */
    companion object {
        val BUNDLE_RESPONSE_DATA = "responseData"
        val BUNDLE_TOTALBONUS = "totalBonus"
        val BUNDLE_EXPIRED_BONUS = "nearlyExpiredBonus"
        val BUNDLE_EXPIRED_DATE = "nearlyExpiredAt"
    }
}
