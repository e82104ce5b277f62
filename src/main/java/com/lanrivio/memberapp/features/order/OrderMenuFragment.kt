/*
 * Shows the online-ordering menu as a tabbed ViewPager filled from StaticData.menuData, with a
 * bottom bar showing the total price and a cart entry. For Simple members it also shows a coupon
 * card and a used-coupon count. initView wires the adapter, tabs and header buttons, and initEvent
 * attaches the click listener that copies the chosen product into StaticData.workOrderItem before
 * opening OrderItemFragment in the parent OrderFragment. Each time the fragment is shown again,
 * onHiddenChanged refreshes the cart badge, list, total and coupon count from the shared
 * StaticData.orderData. A scroll listener handed to the adapter shrinks the ticket view while a
 * list is dragged and grows it back once scrolling stops.
 */
package com.lanrivio.memberapp.features.order

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.TabBaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import com.lanrivio.memberapp.model.OrderStatus

class OrderMenuFragment : TabBaseFragment(R.layout.fragment_order_menu) {

    override fun isTabScrollable(): Boolean = true

    override val initTitleName: String = "線上點餐"

    override val initShowBack: Boolean = true


    /**
     * Lazy, so the instance built in initView is the same one that initEvent later gives its
     * item-click listener.
     */
    private val adapter: OrderViewPagerAdapter by lazy { OrderViewPagerAdapter() }

    //region Bind View
    private val vp: ViewPager? by bindView(R.id.vp)
    private val cdvTicket: View? by bindView(R.id.cdvTicket)
    private val gPoint: View? by bindView(R.id.gPoint)
    private val gCheckCart: View? by bindView(R.id.gCheckCart)
    private val tvPoint: TextView? by bindView(R.id.tvPoint)
    /**
     * Unlike the fields above, these three pass setOnClickListener = false, so onClick has no
     * branch for them.
     */
    private val gBottomBar: View? by bindView(R.id.gBottomBar, setOnClickListener = false)
    private val tvTotalPrice: TextView? by bindView(R.id.tvTotalPrice, setOnClickListener = false)
    private val gTicket: View? by bindView(R.id.gTicket, setOnClickListener = false)
    //endregion

    override fun initView(view: View) {
        super.initView(view)
        // Each bare read runs the bindView delegate's getter for that view; the values are
        // discarded.
        cdvTicket
        gCheckCart
        tvPoint
        rightButton1Type = HeaderBaseFragment.HeaderButtonType.FAVORITE
        rightButton2Type = HeaderBaseFragment.HeaderButtonType.CART
        StaticData.menuData?.menu?.let { menu ->
            adapter.updateData(menu)
        }
        adapter.recyclerViewScrollListener = recyclerViewScrollListener
        vp?.adapter = adapter
        // The adapter must already be set on vp before the tabs are tied to it.
        setWithViewPager(vp)
        // Only Simple members keep the coupon card and point group; every other member type hides
        // them for good.
        if (app.loginManager.memberType != LoginManager.MemberType.Simple) {
            cdvTicket?.visibility = View.GONE
            tvPoint?.visibility = View.GONE
            gPoint?.visibility = View.GONE
        }
        // Only the total is filled on first display; the badge and coupon count wait for
        // onHiddenChanged.
        updateTotalMoney()
    }

    override fun initEvent() {
        adapter.onItemClickListener = onItemClickListener
    }

    private val onItemClickListener = object : OrderMenuAdapter.OnItemClickListener {
        override fun onItemClick(data: MenuList.MenuItem) {
            StaticData.menuData?.let { menuData ->
                val menuIndex = menuData.findProductIndex(data.code, data.type)
                // findProductIndex gives -1 when no product matches code and type, and the click
                // is then ignored.
                if (menuIndex > -1) {
                    val product = menuData.product[menuIndex]
                    val item = OrderItem(
                        menuIndex,
                        product.name,
                        product.code,
                        product.type,
                        product.price,
                        menuListDetail = product.detail
                    )
                    // The item goes into shared StaticData, and the same index is passed as an
                    // argument, so the detail screen can reach the product both ways.
                    StaticData.workOrderItem = item
                    OrderFragment.of(this@OrderMenuFragment)?.add(OrderItemFragment::class) {
                        it.putInt("key_index_in_product", menuIndex)
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.gCheckCart -> {
                OrderFragment.of(this)?.add(CartFragment::class)
            }
            R.id.cdvTicket -> {
                OrderFragment.of(this)?.add(MemberCouponFragment().apply {
                    arguments = Bundle().apply { putString("type", MemberCouponFragment.SELECTION_COUPON) }
                })
            }
        }
    }

    //region onBackClick
    override fun onBackClick() {
        // FIRST asks for confirmation in a dialog before leaving, AGAIN leaves at once, and any
        // other status makes the back press do nothing.
        when (StaticData.orderStatus) {
            OrderStatus.FIRST -> {
                MainActivity.of(this)?.showExitOrderDialog {
                    super.onBackClick()
                }
            }

            OrderStatus.AGAIN -> {
                super.onBackClick()
            }

            else -> {
                /* ignore */
            }
        }
    }
    //endregion

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updateView()
        }
    }

    private fun updateView() {
        updateCartCount()
        updateItemCount()
        updateTotalMoney()
        updateCouponCount()
    }

    private fun updateCouponCount() {
        // The parent of tvPoint is shown or hidden as a whole. For example, two used coupons make
        // it visible with text "2", and zero hides it.
        if (app.loginManager.memberType == LoginManager.MemberType.Simple) {
            val couponCount = StaticData.orderData.couponUsedList.size
            val parent = tvPoint?.parent
            if (couponCount > 0) {
                (parent as ViewGroup).visibility = View.VISIBLE
                tvPoint?.text = couponCount.toString()
            } else {
                (parent as ViewGroup).visibility = View.GONE
            }
        }
    }

    private fun updateCartCount() {
        var cartCount = 0
        // Counts units, not entries: entries with quantities 3 and 1 give a badge of "4". An empty
        // order gives "" and clears the badge.
        StaticData.orderData.orderQuantity.forEach {
            cartCount += it.quantity
        }
        rightPoint2Text = if (cartCount > 0) cartCount.toString() else ""
    }

    private fun updateItemCount() {
        adapter.notifyDataSetChanged()
    }

    private fun updateTotalMoney() {
        // discountPrice counts only when the order has an event. For example, totalPrice 250 with
        // no event shows "總計 $250".
        val discountPrice = if (StaticData.orderData.hasEvent) StaticData.orderData.discountPrice else 0
        val totalMoney = StaticData.orderData.totalPrice + discountPrice
        tvTotalPrice?.text = "總計 $$totalMoney"
    }

    private val recyclerViewScrollListener = object : RecyclerView.OnScrollListener() {
        var isShowing = true

        // Replacing the animator cancels the one still running
        var valueAnimator: ValueAnimator? = null
            set(value) {
                field?.cancel()
                field = value
            }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            val ticketView = gTicket
            val cdvTicket = cdvTicket
            if (ticketView != null && cdvTicket != null) {
                // Scale the ticket around the center of the coupon card
                if (ticketView.pivotX == 0f || ticketView.pivotY == 0f) {
                    ticketView.pivotX = cdvTicket.width / 2 + cdvTicket.x
                    ticketView.pivotY = cdvTicket.height / 2 + cdvTicket.y
                }
                // When scrolling stops, the ticket grows from 0 to 1 over 500 ms and is made
                // visible on the first frame at 0.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                        duration = 500L
                        addUpdateListener {
                            val scale = it.animatedValue as Float
                            if (scale == 0f) {
                                gTicket?.visibility = View.VISIBLE
                            }
                            gTicket?.scaleX = scale
                            gTicket?.scaleY = scale
                        }
                        start()
                    }
                }
                // When dragging starts, the ticket shrinks to 0 and becomes GONE at the end.
                // SETTLING changes nothing, so a running animation continues.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    valueAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
                        duration = 500L
                        addUpdateListener {
                            val scale = it.animatedValue as Float
                            gTicket?.scaleX = scale
                            gTicket?.scaleY = scale
                            if (scale == 0f) {
                                gTicket?.visibility = View.GONE
                            }
                        }
                        start()
                    }
                }
            }
        }
    }
}
