/*
 * Shows the coupons from StaticData.couponData and lets the user add or remove them on the shared
 * StaticData.orderData. initView loads the list into MemberCouponRecyclerAdapter. The adapter
 * reports taps through itemClick. That handler edits the order, then updateViewByCoupon refreshes
 * the adapter's used-coupon marks and sets RESULT_OK so the caller learns the order changed. The
 * done and close buttons both just finish, so each change takes effect at the moment it is tapped,
 * not on exit.
 */
package com.lanrivio.memberapp.features.common

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberCouponRecyclerAdapter
import com.lanrivio.memberapp.api.GetETicket
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.OrderCoupon
import com.lanrivio.memberapp.data.StaticData

class DiscountCouponActivity : BaseActivity(R.layout.dlg_discount_coupon) {
    private val btnDone: Button by bindView(R.id.btn_done)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    private val reloadLayout: ConstraintLayout by bindView(R.id.layout_error)
    private val imgReload: ImageView by bindView(R.id.img_reload)
    private val textReload: TextView by bindView(R.id.text_reload_description)
    private val ivClose: ImageView by bindView(R.id.ivClose)

    override fun isTransparentActivity(): Boolean = true

    /**
     * by lazy is needed because itemClick is declared after this property. The adapter is built on
     * first use, after itemClick is set.
     */
    private val adapter: MemberCouponRecyclerAdapter by lazy {
        MemberCouponRecyclerAdapter(4, itemClick)
    }
    private val itemClick = object : MemberCouponRecyclerAdapter.ItemClick {
        override fun onClickOrderTicket(isSelected: Boolean, ticketData: OrderTicket.TicketData) {
            // A tap on an already-selected coupon removes it. Cash coupons are stored in the
            // order's coupon collection, while other coupons are tied to order items through
            // couponId, so every item carrying that id is removed.
            if (isSelected) {
                if (ticketData.isCashCoupon) {
                    StaticData.orderData.removeCouponById(ticketData.ticketId)
                } else {
                    StaticData.orderData.orderItem.removeAll {
                        it.couponId == ticketData.ticketId
                    }
                }
                updateViewByCoupon()
                return
            }
            // Only cash coupons can be added here. Tapping an unselected coupon of any other kind
            // changes nothing and does not set a result.
            if (ticketData.isCashCoupon) {
                // Each kind of coupon is checked against its own eligible amount. For example, a
                // percent coupon with useAmouse 100 on an order whose canUseCouponPrice is 80
                // shows the dialog and is not added.
                if (ticketData.isPercentCoupon && StaticData.orderData.canUseCouponPrice < ticketData.useAmouse) {
                    showNetworkErrorDialog("無法使用此券", "${ticketData.name}須滿${ticketData.useAmouse}元才可以使用")
                    return
                }

                if (ticketData.isMoneyCoupon && StaticData.orderData.canUseMoneyCouponPrice < ticketData.useAmouse) {
                    showNetworkErrorDialog("無法使用此券", "${ticketData.name}須滿${ticketData.useAmouse}元才可以使用")
                    return
                }

                StaticData.orderData.addCoupon(OrderCoupon.fromTicketData(ticketData))
                updateViewByCoupon()
            }
        }

        override fun onClick(ticketData: GetETicket.TicketData) {

        }
    }

    private fun updateViewByCoupon() {
        updateCouponView(StaticData.orderData.couponUsedList)
        // RESULT_OK is set again on every change. It stays set even if the user later removes
        // everything they added.
        setResult(RESULT_OK)
    }

    private fun updateCouponView(couponUsedList: Set<Int>) {
        adapter.updateCouponUsed(couponUsedList)
    }

    /**
     * Shows a titled message with one confirm button, falling back to a generic failure string
     * when message is null. onClick runs after the dialog is dismissed.
     */
    fun showNetworkErrorDialog(title: String? = null, message: CharSequence? = null, onClick: (() -> Unit)? = null) {
        MaterialDialogBuilder(this)
            .setTitle(title)
            .setMessage(message ?: getString(R.string.fail_message_other))
            .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick {
                override fun onClick(dialog: Dialog) {
                    dialog.dismiss()
                    onClick?.invoke()
                }
            })
            .show()
    }

    override fun initView() {
        // Fills the empty-state text and image first. The list is then made visible, and showError
        // hides it again below if no coupons qualify.
        showError()
        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        reloadLayout.setBackgroundColor(Color.parseColor("#ffffff"))
        recyclerView.visibility = View.VISIBLE

        val couponData = StaticData.couponData
        val dataList =
            couponData?.items?.filter { it.ticketType == 1 || it.ticketType == 2 }
        if (dataList.isNullOrEmpty()) {
            showError()
            return
        }
        // Images are resolved against the coupon data's imgURL when present, otherwise against
        // StaticData.apiPath.
        adapter.updateOrderTicketData(StaticData.couponData?.imgURL ?: StaticData.apiPath, dataList)

        btnDone
    }

    private fun showError() {
        recyclerView.visibility = View.GONE
        textReload.setText(R.string.coupon_is_empty)
        imgReload.setImageResource(R.drawable.ic_no_coupon)
    }

    override fun initEvent() {
        btnDone.setOnClickListener {
            finish()
        }
        ivClose.setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing)
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
    }

    override fun onClick(view: View?) {

    }
}
