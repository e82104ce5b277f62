/*
 * Lists the member's tickets on a three-page pager (available, used, expired) and fills each page
 * either from the GetETicket API or, when the ACTION argument is SELECTION_COUPON, from the cached
 * StaticData.couponData. Page swipes, tab taps, resumes, reload taps and ETicketExchange
 * broadcasts all go through setCurrentPage. It sets the tab buttons, tip text and margin, then
 * loads the matching recycler adapter and shows or hides that page's error view. In selection
 * mode, availableClickListener edits the shared StaticData.orderData. Cash coupons are checked
 * against their spend threshold and rolled back if refused, while product tickets open
 * OrderItemFragment with a prepared StaticData.workOrderItem. The lateinit adapter is set in
 * initView, and errorView reads it, so initView has to run before any page loads.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberCouponPagerAdapter
import com.lanrivio.memberapp.adapters.MemberCouponRecyclerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.GetETicket
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.components.UntouchViewPager
import com.lanrivio.memberapp.data.OrderCoupon
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.coupon.CouponFragment
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.order.OrderFragment
import com.lanrivio.memberapp.features.order.OrderItemFragment
import com.lanrivio.memberapp.service.MyFCMService

/**
 * Implements View.OnClickListener so the fragment itself can be passed as the listener for the
 * reload views in errorView and for gUseCoupon in updateBottomView.
 */
class MemberCouponFragment : BaseFragment(R.layout.fragment_member_coupon),
    View.OnClickListener {
    /**
     * isLock is set false in initView and true by setSelectionMode.
     */
    private val viewPager: UntouchViewPager? by bindView(R.id.view_pager)
    private val statusBar: View? by bindView(R.id.statusBar)
    /**
     * onClick matches this button by its runtime id rather than by a resource constant.
     */
    private val couponChange: Button? by bindView(R.id.coupon_change)
    private val couponAvailable: Button? by bindView(R.id.member_coupon_available)
    private val couponUsed: Button? by bindView(R.id.member_coupon_used)
    private val couponExpired: Button? by bindView(R.id.member_coupon_expired)

    private val tvTicket: TextView? by bindView(R.id.tvTicket)
    private val tvWillExpired: TextView? by bindView(R.id.tvWillExpired)
    private val tvWillExpiredDate: TextView? by bindView(R.id.tvWillExpiredDate)

    private var isResponseByUsed = false

    /**
     * Assigned in initView; errorView dereferences it, so no page may load before initView has
     * run.
     */
    lateinit var adapter: MemberCouponPagerAdapter
    /**
     * Passed only to adapterAvailable; the used and expired adapters are built without a click
     * listener.
     */
    private val availableClickListener = object : MemberCouponRecyclerAdapter.ItemClick {
        override fun onClick(ticketData: GetETicket.TicketData) {
            if (checkClickAtSameTime()) {
                return
            }

            if (ticketData.use) {
                val intent = Intent(requireContext(), MemberCouponUseActivity::class.java)
                // Only tickets with use set open the use screen.
                intent.putExtra("EXTRA_DATA", ticketData)
                // onActivityResult checks only the result code, so REQUEST_COUPON_USE_CODE is
                // never compared on return.
                startActivityForResult(intent, REQUEST_COUPON_USE_CODE)
            }
        }

        // A true isSelected takes the ticket out of the order; a false one tries to add it.
        override fun onClickOrderTicket(
            isSelected: Boolean,
            ticketData: OrderTicket.TicketData
        ) {
            if (isSelected) {
                // Cash coupons are kept in orderData.coupon, while product tickets live in
                // orderItem under their couponId, so each kind is removed from its own list.
                if (ticketData.isCashCoupon) {
                    StaticData.orderData.removeCouponById(ticketData.ticketId)
                } else {
                    StaticData.orderData.orderItem
                        .removeAll {
                            it.couponId == ticketData.ticketId
                        }
                }
                updateViewByCoupon()
                return
            }

            // Kept so that a refused cash coupon can put back what the removals below take out.
            val keptCoupon = StaticData.orderData.coupon
            val keptItem = StaticData.orderData.orderItem.toList()

            // Before any ticket is added, the first gift coupon and the first gift item are
            // dropped. Items are matched by couponId, so every order item sharing that gift's
            // couponId goes with it.
            val giftC = StaticData.orderData.coupon.filter { it.isGift }
            if (giftC.isNotEmpty()) {
                StaticData.orderData.removeCouponById(giftC[0].id)
            }
            val giftO = StaticData.orderData.orderItem.filter { it.isGift }
            if (giftO.isNotEmpty()) {
                StaticData.orderData.orderItem
                    .removeAll {
                        it.couponId == giftO[0].couponId
                    }
            }

            if (ticketData.isCashCoupon) {
                // Event coupons are filtered out before the threshold check; a refusal below
                // assigns keptCoupon back, so they return too.
                StaticData.orderData.coupon = StaticData.orderData.coupon.filter { !it.isEvent }
                // Totals are read before the type removals below, so the checks use the amounts as
                // they stood at the tap.
                val originTotal = StaticData.orderData.totalAmount
                var comboItemTotal = StaticData.orderData.comboAmount
                var productTotal = StaticData.orderData.moneyAmount
                //商品不參賽扣除當前選擇
                if (ticketData.comboDiscount == false) {

                    //套餐扣除所有有參賽套餐券
                    val comboCouponTotal = StaticData.orderData.coupon.filter { it.comboDiscount }.sumOf { it.certainAmount }
                    // Combo coupons are charged to the combo total first, and any excess spills
                    // into the product total. For example, combo 100 with 150 in combo coupons
                    // gives -50, so a productTotal of 300 becomes 250.
                    comboItemTotal -= comboCouponTotal

                    if (comboItemTotal < 0) {
                        productTotal += comboItemTotal
                    }

                    // A non-gift ticket of type 1 removes every attached coupon of type 2, and a
                    // non-gift type 2 removes every type 1, so only one of the two types stays
                    // attached. Gift tickets leave both types in place.
                    if (ticketData.ticketType == 1) {
                        if (ticketData.isGift == false) {
                            StaticData.orderData.coupon.filter { it.type == 2 }.forEach {
                                StaticData.orderData.removeCouponById(it.id)
                            }
                        }
                    }

                    if (ticketData.ticketType == 2) {
                        if (ticketData.isGift == false) {
                            StaticData.orderData.coupon.filter { it.type == 1 }.forEach {
                                StaticData.orderData.removeCouponById(it.id)
                            }
                        }

                    }

                    //計算商品是否金額可以使用
                    val currentTotalCouponCertainAmount = StaticData.orderData.coupon.filter{ it.comboDiscount == false }.sumOf{ it.certainAmount }
                    // Only non-combo coupons still attached after the removals above are
                    // subtracted. For example: 250 minus 50 in product coupons is 200,
                    // which is below a useAmouse of 300, so the coupon is refused. Nothing is
                    // added, and the coupons and items removed above are put back.
                    if (productTotal - currentTotalCouponCertainAmount < ticketData.useAmouse) {
                        StaticData.orderData.coupon = keptCoupon
                        StaticData.orderData.orderItem.run { clear(); addAll(keptItem) }
                        showNetworkErrorDialog("無法使用此券", "${ticketData.name}須滿${ticketData.useAmouse}元才可以使用")
                        return
                    }

                    StaticData.orderData.removeGift(ticketData.isGift)

                }else {

                    // Same type exclusion as in the product branch, applied before the combo
                    // threshold check.
                    if (ticketData.ticketType == 1) {
                        if (ticketData.isGift == false) {
                            StaticData.orderData.coupon.filter { it.type == 2 }.forEach {
                                StaticData.orderData.removeCouponById(it.id)
                            }
                        }
                    }

                    if (ticketData.ticketType == 2) {
                        if (ticketData.isGift == false) {
                            StaticData.orderData.coupon.filter { it.type == 1 }.forEach {
                                StaticData.orderData.removeCouponById(it.id)
                            }
                        }
                    }

                    //計算商品是否金額可以使用
                    if (originTotal - StaticData.orderData.totalCouponCertainAmount < ticketData.useAmouse) {
                        StaticData.orderData.coupon = keptCoupon
                        StaticData.orderData.orderItem.run { clear(); addAll(keptItem) }
                        showNetworkErrorDialog("無法使用此券", "${ticketData.name}須滿${ticketData.useAmouse}元才可以使用")
                        return
                    }


                }

                // Runs for both branches once the threshold check has passed, just before the new
                // coupon is attached.
                StaticData.orderData.removeGift(ticketData.isGift)

                // The coupon is built straight from the ticket data; updateViewByCoupon then
                // refreshes the selection marks and the bottom bar from couponUsedList.
                StaticData.orderData.addCoupon(
                    OrderCoupon.fromTicketData(
                        ticketData
                    )
                )
                updateViewByCoupon()
                return
            }

            // Non-cash tickets need the menu to find the product; without menuData the tap returns
            // with no further change.
            val menu = StaticData.menuData ?: return

            // findProductIndex gives -1 when buyCode has no product, and then nothing opens.
            val index = menu.findProductIndex(ticketData.buyCode, 1)
            if (index > -1) {
                val item = menu.product[index]
                val groupName = menu.findProductGroupName(ticketData.buyCode)
                // For example, group "Set A" and item "Cola" give "Set A-Cola". An empty group
                // name, or one equal to the item name, leaves just the item name.
                val name = if (groupName.isNotEmpty() && item.name != groupName) {
                    "$groupName-${item.name}"
                } else {
                    item.name
                }

                // couponId ties the item to the ticket, so deselecting it at the removeAll above
                // finds it; the price discount comes from buyDiscount.
                val orderItem =
                    OrderItem(
                        index, name,
                        item.code, item.type,
                        item.price,
                        couponId = ticketData.ticketId,
                        discount = ticketData.buyDiscount,
                        isGift = ticketData.isGift,
                        menuListDetail = item.detail
                    )

                // The item is not put into orderData.orderItem here. It is parked in
                // StaticData.workOrderItem, and the bundle below passes the product index,
                // ACTION_COUPON, ticket id, titles and gift flag.
                StaticData.workOrderItem = orderItem
                val orderFragment =
                    OrderFragment.of(this@MemberCouponFragment)
                // OrderFragment.of can yield null, and then no fragment is added.
                orderFragment?.add(
                    OrderItemFragment::class
                ) {
                    it.putInt("key_index_in_product", index)
                    it.putInt(
                        "type",
                        OrderItemFragment.ACTION_COUPON
                    )
                    it.putInt(
                        "key_ticket_id",
                        ticketData.ticketId
                    )
                    it.putString(
                        "key_main_title",
                        ticketData.text
                    )
                    it.putString(
                        "key_sec_title",
                        "使用期限:${ticketData.expiredEndAt}"
                    )
                    it.putBoolean(
                        "key_is_gift",
                        ticketData.isGift
                    )
                }

            }

        }
    }
    /**
     * The numbers 1, 2 and 3 match the ticket type that callApi sends (page index + 1) and the
     * branches in setCurrentPage's func, so page 0 feeds this adapter.
     */
    private val adapterAvailable = MemberCouponRecyclerAdapter(
        1,
        availableClickListener
    )
    private val adapterUsed = MemberCouponRecyclerAdapter(
        2
    )
    private val adapterExpired = MemberCouponRecyclerAdapter(
        3
    )
    private val tvTip: TextView? by bindView(R.id.tvTip)
    private val llContext: LinearLayout? by bindView(R.id.llContext)
    private val ivBack: ImageView? by bindView(R.id.ivBack)
    private val gTypeBar: View? by bindView(R.id.gTypeBar)
    private val gBottomBar: View? by bindView(R.id.gBottomBar, false)
    private val tvSelected: TextView? by bindView(R.id.tvSelected)
    private val gUseCoupon: View? by bindView(R.id.gUseCoupon)

    private val successfulOrderTicketFunc = { _: Int, response: OrderTicket.Response ->
        adapterAvailable.updateOrderTicketData("", response.data.items)
    }

    override fun initView(view: View) {
        llContext
        couponChange
        couponAvailable
        couponUsed
        couponExpired
        showStatusBar()

        // The available tab starts selected to match pager page 0.
        couponAvailable?.isSelected = true
        couponChange?.resizeByDisplayPercent(widthPercent = 3.7F)

        adapter =
            MemberCouponPagerAdapter(
                mutableListOf(
                    adapterAvailable,
                    adapterUsed,
                    adapterExpired
                )
            )

        // The pager order (available, used, expired) fixes the page indexes 0, 1 and 2 used
        // throughout the fragment.
        viewPager?.adapter = adapter
        viewPager?.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Every page change reloads that page through setCurrentPage, so tab taps in
                // onClick only need to move the pager.
                setCurrentPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
        })

        viewPager?.isLock = false
        // The ETicketExchange action makes the first onResume open the used page; SELECTION_COUPON
        // switches the layout to picking tickets for the order.
        if (getAction() == MyFCMService.Action.ETicketExchange.actionValue) {
            isResponseByUsed = true
        } else if (getAction() == SELECTION_COUPON) {
            setSelectionMode()
        }
    }

    /**
     * Null when the fragment has no arguments or no ACTION entry, which matches neither action.
     */
    private fun getAction() = arguments?.getString(ACTION)

    /**
     * The flag is set as well as the page, so the next onResume keeps page 1 instead of resetting
     * to page 0.
     */
    fun goToUsed() {
        isResponseByUsed = true
        viewPager?.currentItem = 1
    }

    companion object {
        const val ACTION = "type"
        /**
         * Compared as a string against the ACTION argument, not as a number.
         */
        const val SELECTION_COUPON = "1010"
        const val REQUEST_COUPON_USE_CODE = 3321
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any request that returns RESPONSE_CODE_USED triggers the switch; requestCode is not
        // checked.
        if (resultCode == MemberCouponUseActivity.RESPONSE_CODE_USED) {
            isResponseByUsed = true
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun initEvent() {
    }

    override fun onResume() {
        super.onResume()


        // The activity is cast to MainActivity, and the status bar colour is set only while its
        // vpMain shows page 0.
        if ((this.activity as MainActivity).vpMain.currentItem == 0) {
            activity!!.window.statusBarColor = context!!.getColor(R.color.colorMemberTicketBackground)
        }

        // The flag is consumed once. It is set by goToUsed, by initView for the ETicketExchange
        // action, or by the result code above, and is then reset so the next resume opens the
        // first page.
        if (isResponseByUsed) {
            viewPager?.currentItem = 1
            isResponseByUsed = false
        } else {
            viewPager?.currentItem = 0
            // Called directly because ViewPager fires onPageSelected only when the item changes,
            // and page 0 may already be showing.
            setCurrentPage()
        }

        // Registered here and unregistered in onPause, so while the fragment is resumed any
        // ETicketExchange broadcast reloads the current page.
        requireContext().registerReceiver(
            receiver,
            MyFCMService.getBroadcastFilter(MyFCMService.Action.ETicketExchange)
        )
    }

    override fun onPause() {
        super.onPause()
        requireContext().unregisterReceiver(receiver)
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setCurrentPage()
        }
    }

    fun showStatusBar() {
        // Looks up the platform's status_bar_height dimension; an id of 0 means it was not found,
        // and the spacer then keeps its layout height.
        val resourceId =
            this.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight: Int
        if (resourceId > 0) {
            statusBarHeight = this.resources.getDimensionPixelSize(resourceId)
            val params = statusBar?.layoutParams
            params?.height = statusBarHeight

            statusBar?.layoutParams = params
        }
    }

    /**
     * The default is read at call time from the pager. If viewPager is null, no tab is selected
     * and callApi returns without loading.
     */
    private fun setCurrentPage(currentPage: Int? = viewPager?.currentItem) {
        couponAvailable?.isSelected = (currentPage == 0)
        couponUsed?.isSelected = (currentPage == 1)
        couponExpired?.isSelected = (currentPage == 2)
        // Page 0 hides the tip and clears the margin; pages 1 and 2 show their retention tip and
        // pull the content up.
        when (currentPage) {
            0 -> {
                tvTip?.visibility = View.GONE
                setMarginContext(false)
            }
            1 -> {
                tvTip?.visibility = View.VISIBLE
                tvTip?.text =
                    "已兌換之票券將保留三個月，三個月過後將清空已兌換票匣"
                setMarginContext(true)
            }

            2 -> {
                tvTip?.visibility = View.VISIBLE
                tvTip?.text =
                    "已失效之票券將保留三個月，三個月過後將清空已失效票匣"

                setMarginContext(true)
            }
        }

        // position here is the ticket type (page index + 1)
        val func: (Int, GetETicket.Response) -> Unit = { position : Int, response : GetETicket.Response ->
            updateTitleInfo(response.data.ticketCount, response.data.comingSoonInvalidCount,response.data.comingSoonInvalidDate)
            val list = response.data.data
            list?.let {
                when (position) {
                    1 -> adapterAvailable.updateData(it)

                    2 -> adapterUsed.updateData(it)

                    3 -> adapterExpired.updateData(it)
                }
            }
        }


        // Selection mode never calls the API; it shows only the StaticData.couponData cache on
        // page 0.
        if (getAction() == SELECTION_COUPON) {
            val data = StaticData.couponData
            if (data != null && data.items.isNotEmpty()) {
                updateTitleInfo(data.ticketCount, data.comingSoonInvalidCount, data.comingSoonInvalidDate)
                adapterAvailable.updateOrderTicketData(data.imgURL, data.items)

                // Handler() binds to the calling thread's looper, so the empty-state view is
                // updated on that thread 500 ms later.
                Handler().postDelayed({
                    errorView(0, false)
                }, 500)

            } else {
                // With no cached items, the header shows zero counts and page 0 shows the
                // empty-ticket picture.
                updateTitleInfo(0, 0, "")
                //empty view
                Handler().postDelayed({
                    errorView(
                        0,
                        true,
                        R.drawable.ic_no_coupon,
                        R.string.coupon_is_empty
                    )
                }, 500)

            }
        } else {
            // Outside selection mode, the page is fetched as ticket type currentPage + 1.
            callApi(currentPage, func)
        }


    }

    override fun onClick(view: View?) {
        if (checkClickAtSameTime()) {
            return
        }
        // Tab taps only move the pager; the data load follows through onPageSelected.
        when (view?.id) {
            R.id.member_coupon_available -> viewPager?.currentItem = 0
            R.id.member_coupon_used -> viewPager?.currentItem = 1
            R.id.member_coupon_expired -> viewPager?.currentItem = 2
            // These are the reload views that errorView makes clickable only for the network-error
            // state.
            R.id.img_reload, R.id.text_reload_description -> setCurrentPage()
            // Assumes the parent is MemberInfoFragment; it swaps in CouponFragment and resets the
            // status bar to colorMain.
            couponChange?.id -> {
                (parentFragment as MemberInfoFragment).replace(CouponFragment())
                activity!!.window.statusBarColor = context!!.getColor(R.color.colorMain)
            }

            R.id.ivBack -> {
                BaseFragment.of(this)?.backToPrev()

            }

            // gUseCoupon has this listener only while at least one ticket is selected, so it goes
            // back to the previous screen only in that state.
            R.id.gUseCoupon -> {
                Log.d(TAG, "onClick: errrr")
                BaseFragment.of(this)?.backToPrev()
            }
        }
    }

    /**
     * For example, page 2 requests type 3, and the response goes to adapterExpired. A non-empty
     * list hides the error view, an empty one shows the empty state, and failure, null or network
     * error show the reload view.
     */
    private fun callApi(position: Int?, func : (position: Int, response: GetETicket.Response) -> Unit) {
        if (position == null) {
            return
        }
        ApiCaller(GetETicket())
            .setRequest(GetETicket.Request(position + 1))
            .dispatch(object : ApiCaller.Callback<GetETicket.Response> {
                override fun isSuccessful(response: GetETicket.Response) {
                    func((position + 1), response)
                    Log.d(TAG, "type = $position")
                    if (response.data.data.isNullOrEmpty().not()) {

                        errorView(position, false)

                    } else {
                        errorView(
                            position,
                            true,
                            R.drawable.ic_no_coupon,
                            R.string.coupon_is_empty
                        )

                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    errorView(position)
                }

                override fun isNull() {
                    errorView(position)
                }

                override fun isNetworkError() {
                    errorView(position)
                }
            }).work(requireContext())
    }

    private fun callApiSelectionCoupon(position: Int, successfulFunc: (position: Int, response: OrderTicket.Response) -> Unit) {

        ApiCaller(OrderTicket())
            .setRequest(OrderTicket.Request(StaticData.orderStore?.code, ""))
            .dispatch(object : ApiCaller.Callback<OrderTicket.Response> {
                override fun isSuccessful(response: OrderTicket.Response) {
                    val data = response.data
                    updateTitleInfo(data.ticketCount, data.comingSoonInvalidCount, data.comingSoonInvalidDate)
                    successfulFunc((position + 1), response)

                    if (data.items.isEmpty()) {
                        errorView(
                            position,
                            true,
                            R.drawable.ic_no_coupon,
                            R.string.coupon_is_empty
                        )
                    } else {
                        errorView(position, false)
                    }

                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    errorView(position)
                }

                override fun isNull() {
                    errorView(position)
                }

                override fun isNetworkError() {
                    errorView(position)
                }
            }).work(requireContext())
    }

    /**
     * The defaults show the reload picture with the internet_error text. getErrorViewHolder can
     * return null, for instance before the page's view exists, and then nothing changes.
     */
    private fun errorView(
        position: Int,
        isShow: Boolean = true,
        imgRes: Int = R.drawable.vector_ic_reload,
        textRes: Int = R.string.internet_error
    ) {
        val viewHolder = adapter.getErrorViewHolder(position)
        if (viewHolder != null) {
            viewHolder.ivErr.setImageResource(imgRes)
            viewHolder.tvErr.setText(textRes)

            // Only the network-error state gets click listeners, which reload the page; the empty
            // state has its listeners cleared so taps do nothing.
            if (textRes == R.string.internet_error) {
                viewHolder.ivErr.setOnClickListener(this)
                viewHolder.tvErr.setOnClickListener(this)
            } else {
                viewHolder.ivErr.setOnClickListener(null)
                viewHolder.tvErr.setOnClickListener(null)
            }

            viewHolder.parentView.visibility =
                if (isShow) View.VISIBLE else View.GONE
            Log.d(TAG, "view holder is not null")
        }
        Log.d(TAG, "View holder = $viewHolder")
    }

    /**
     * A null date hides its line with INVISIBLE, which keeps its layout space, so the header does
     * not shift.
     */
    private fun updateTitleInfo(ticketCount: Int, willExpired: Int, willExpiredDate : String?) {
        tvTicket?.text = "我的票券 $ticketCount"
        tvWillExpired?.text = "即將失效票券 $willExpired"
        if (willExpiredDate != null) {
            tvWillExpiredDate?.visibility = View.VISIBLE
            tvWillExpiredDate?.text = "失效時間：$willExpiredDate"
        } else {
            tvWillExpiredDate?.visibility = View.INVISIBLE
        }

    }

    private fun setMarginContext(isMargin : Boolean) {
        val layoutParams = llContext?.layoutParams as ViewGroup.MarginLayoutParams
        // The margin is negative, pulling the content upward: with a scaledDensity of 3 it is -30
        // px, and it is 0 on page 0.
        layoutParams.topMargin = if (isMargin) -(10 * resources.displayMetrics.scaledDensity).toInt() else 0
        llContext?.layoutParams = layoutParams
    }


    /**
     * Loads page 0 from the cache, locks the pager, adds a top margin of 10 dp (density 2.75 gives
     * 27.5, truncated to 27 px), and swaps the tab bar for the back button and bottom bar. It then
     * marks the tickets already in the order.
     */
    private fun setSelectionMode() {
        setCurrentPage(0)

        viewPager?.isLock = true
        viewPager?.let { it.layoutParams = (viewPager?.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = (10 * resources.displayMetrics.density).toInt()
        } }
        ivBack?.visibility = View.VISIBLE
        gTypeBar?.visibility = View.GONE
        gBottomBar?.visibility = View.VISIBLE
        couponChange?.visibility = View.GONE
        // The cast requires llContext to sit inside a LinearLayout; the weight of 90 sets its
        // share of the parent's space.
        llContext?.let { it.layoutParams = (llContext?.layoutParams as LinearLayout.LayoutParams).apply {
            weight = 90F
        } }

        val couponUsedList = StaticData.orderData.couponUsedList
        updateCouponView(couponUsedList)
        updateBottomView(couponUsedList.size, couponUsedList.isEmpty())


    }

    /**
     * Each time the fragment is shown again in selection mode, marks are refreshed from
     * StaticData.orderData, so changes made while it was hidden appear.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden.not()
            && getAction() == SELECTION_COUPON) {
            updateViewByCoupon()
        }
    }

    private fun updateViewByCoupon() {
        // couponUsedList is a set of ids, so its size is the number of distinct tickets in the
        // order.
        val couponUsedList = StaticData.orderData.couponUsedList
        updateCouponView(couponUsedList)
        updateBottomView(couponUsedList.size, couponUsedList.isEmpty())
    }
    private fun updateCouponView(couponUsedList: Set<Int>) {
        adapterAvailable.updateCouponUsed(couponUsedList)
    }
    /**
     * When tickets are selected, the bar shows the count, becomes clickable and takes the ticket
     * background. When none are, the text is cleared, the listener removed and the bar turns gray.
     */
    private fun updateBottomView(selectedSize: Int, isEmpty: Boolean) {
        if (isEmpty.not()) {
            tvSelected?.text = "$selectedSize 已選取"
            gUseCoupon?.setOnClickListener(this)

            gBottomBar?.setBackgroundResource(R.color.colorMemberTicketBackground)
        } else {
            tvSelected?.text = ""
            gUseCoupon?.setOnClickListener(null)

            gBottomBar?.setBackgroundResource(R.color.colorLightGray)
        }

    }

}
