/*
 * Drives the screen where a member picks a pickup store and pickup time before ordering, and on a
 * repeat order rebuilds the cart from a past order. Choosing a store leads to
 * updateViewOrderStore, which clears any chosen time and calls callOrderTime; that response fills
 * the parallel hour and min lists that feed the time picker, and setOrderTime stores the pick in
 * StaticData.orderTimeInfo. The start buttons are enabled only while StaticData holds both a store
 * code and a time. Pressing one runs a chain of calls: cached or fetched menu, favorite products,
 * coupons, then the order menu. Most state lives in StaticData and is shared with other screens,
 * so resets here also change what those screens see. For a repeat order, setInfoToOrderItem walks
 * the history meals and, through getOrderItem, setOrderSelectionItem and getOrderItemInPackage,
 * maps each one onto indexes in the current menu.
 */
package com.lanrivio.memberapp.features.order

import android.app.Dialog
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.util.Linkify
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.google.gson.Gson
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.FavoriteProduct
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.api.OrderTime
import com.lanrivio.memberapp.api.WorkInfo
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.OrderQuantity
import com.lanrivio.memberapp.data.OrderSelectionItem
import com.lanrivio.memberapp.data.OrderTimeInfo
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.database.entity.Menu
import com.lanrivio.memberapp.features.index.StoreSearchFragment
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.model.HistoryInfo
import com.lanrivio.memberapp.model.HistoryItemExtraInfo
import com.lanrivio.memberapp.model.HistoryItemInfo
import com.lanrivio.memberapp.model.OrderStatus

/**
 * Inflates fragment_order_setting. Its title, back behaviour and visible buttons all switch on
 * StaticData.orderStatus: FIRST is a new order and AGAIN is a repeat order.
 */
class OrderSettingFragment : HeaderBaseFragment(R.layout.fragment_order_setting) {

    companion object {

        /**
         * Only shown way to set tipMoney. initEvent renders the value when it is non-zero, and
         * callWorkInfo later overwrites that label with the store's maxOrderAmount.
         */
        fun getNewInstance(tipMoney: Int): OrderSettingFragment {
            val orderSettingFragment = OrderSettingFragment()
            orderSettingFragment.tipMoney = tipMoney
            return orderSettingFragment
        }

        /**
         * Argument key under which a HistoryInfo is passed in. The same arguments bundle is handed
         * on unchanged to CartFragment for repeat orders.
         */
        const val KEY_IS_HISTORY = "key_is_history"
    }

    /**
     * Tapping this row opens store search, and tapping gSetTime opens the pickup time picker;
     * onClick matches both by id.
     */
    private val gSetStore by bindView<LinearLayout?>(R.id.gSetStore)
    private val gSetTime by bindView<LinearLayout?>(R.id.gSetTime)

    private val tvOrderStore by bindView<TextView?>(R.id.tvOrderStore)
    private val tvOrderTime by bindView<TextView?>(R.id.tvOrderTime)
    private val tvHistory by bindView<ImageButton?>(R.id.tvHistory)
    private val tvStartOrder by bindView<TextView?>(R.id.tvStartOrder)
    private val tvOrderAgain by bindView<TextView?>(R.id.tvOrderAgain)
    /**
     * Shows service hours and the last order time. It is filled by callWorkInfo or callOrderTime
     * and blanked by each reset.
     */
    private val tvOrderTipTime by bindView<TextView?>(R.id.tvOrderTipTime)
    /**
     * Shows the order amount limit, taken from tipMoney or from maxOrderAmount.
     */
    private val tvOrderTipMoney by bindView<TextView?>(R.id.tvOrderTipMoney)

    /**
     * Shown only for FIRST orders; in AGAIN mode it is hidden and tvOrderAgain takes its place.
     */
    private val firstOrderLayout by bindView<LinearLayout?>(R.id.firstOrderLayout)

    /**
     * Kept so showWorkInfoDialog can skip opening a second copy while one is showing.
     */
    private var workInfoDialog: Dialog? = null

    /**
     * Last accepted order-time response. It stays null until callOrderTime succeeds with a usable
     * period list, and while it is null the time row ignores taps.
     */
    private var orderTime: OrderTime.Response? = null
    /**
     * Parallel lists for the two-level picker: hour[i] is an hour label and min[i] holds the
     * minute labels offered under it. For example, hour ["11","12"] with min [["30","45"],["00"]].
     */
    private var hour: List<String> = listOf()
    private var min: List<List<String>> = listOf()

    /**
     * Last order time from the latest work-info or order-time response; the status 2 dialog uses
     * it in its text.
     */
    private var lastOrderTime = ""

    /**
     * Status from the latest order-time response; -1 means none has arrived since the last
     * clearOrderInfo.
     */
    private var storeOrderStatus = -1

    /**
     * Past order read from the arguments. It is non-null only when the fragment was opened with
     * KEY_IS_HISTORY.
     */
    internal var historyInfo: HistoryInfo? = null

    private var tipMoney = 0

    /**
     * The when over OrderStatus is used as an expression and has no else, so a new status needs
     * its own title branch here.
     */
    override val initTitleName: String get() {
        return when (StaticData.orderStatus) {
            OrderStatus.FIRST -> {
                "我要點餐"
            }
            OrderStatus.AGAIN -> {
                "再次訂購"
            }
        }
    }

    /**
     * The back arrow is shown for both statuses; onBackClick decides what pressing it does.
     */
    override val initShowBack: Boolean get() {
        return when (StaticData.orderStatus) {
            OrderStatus.FIRST -> {
                true
            }
            OrderStatus.AGAIN -> {
                true
            }
        }
    }

    override fun initEvent() {
        // 初始化綁定的 View
        gSetStore
        gSetTime
        tvHistory
        tvStartOrder

        // Runs only when arguments exist. The store is taken from the past order (null when there
        // is none), and the cart is emptied, which setInfoToOrderItem needs because it does
        // nothing on a non-empty cart.
        arguments?.let {
            historyInfo = it.getParcelable(KEY_IS_HISTORY)
            StaticData.orderStore = historyInfo?.store
            StaticData.orderData.orderItem.clear()
        }

        // Zero means getNewInstance passed no tip amount, so the label keeps its layout text.
        if (tipMoney != 0) {
            tvOrderTipMoney?.text = "${tipMoney}元"
        }
    }

    /**
     * A repeat order asks through MainActivity's exit dialog before leaving; a first order leaves
     * at once.
     */
    override fun onBackClick() {
        when (StaticData.orderStatus) {
            OrderStatus.FIRST -> {
                super.onBackClick()
            }
            OrderStatus.AGAIN -> {
                MainActivity.of(this)?.showExitOrderDialog {
                    super.onBackClick()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        when (v?.id) {
            gSetStore?.id -> {
                // Opens store search inside the OrderFragment container, flagged by
                // bundle_key_is_order. The listener is set in onViewCreated, after the search
                // fragment has its views. On a pick it closes the search, stores the choice and
                // rechecks the buttons, which stay disabled until a time is also chosen.
                OrderFragment.of(this)?.let { ordFrag ->
                    val storeSearchFragment = StoreSearchFragment()
                    val bundle = Bundle().apply {
                        putBoolean("bundle_key_is_order", true)
                    }
                    storeSearchFragment.arguments = bundle
                    storeSearchFragment.onViewCreated = {
                        storeSearchFragment.setOnStoreSelectedListener {
                            OrderFragment.of(storeSearchFragment)?.backToPrev()
                            StaticData.orderStore = it
                            setOrderEnable(true)
                        }
                    }
                    ordFrag.add(storeSearchFragment)
                }
            }
            gSetTime?.id -> {
                // A null orderTime means no usable order-time response yet, so the tap is ignored
                // without a message. Empty lists bring the no-time dialog instead.
                val orderTime = orderTime ?: return
                if (hour.isEmpty() || min.isEmpty()) {
                    showNotOrderTime()
                    return
                }
                // isAdded guards the requireContext call inside getSetTimePicker.
                if (isAdded) {
                    getSetTimePicker { option1, option2, _, _ ->
                        if (hour.isEmpty()) return@getSetTimePicker
                        // option1 picks the hour and its min sublist, and option2 picks the minute
                        // within that sublist. With the lists above, (1, 0) gives 12:00.
                        val h = hour[option1]
                        if (min[option1].size < option2) return@getSetTimePicker
                        val m = min[option1][option2]
                        // The picked time goes to StaticData before setOrderEnable, which reads
                        // it.
                        setOrderTime(orderTime, h, m)
                        setOrderEnable(true)
                    }.apply {
                        setPicker(hour, min)
                    }.show()
                }
            }
            tvHistory?.id -> {
                OrderFragment.of(this)?.goToHistory()
            }
            tvStartOrder?.id, tvOrderAgain?.id -> {
                if (checkClickAtSameTime()) return

                // Each missing choice gets its own dialog. With both present, callOrderMenuApi
                // starts the chain: menu, favorites, coupons, order menu.
                val storeCode: String? = StaticData.orderStore?.code
                if (storeCode == null) {
                    showSelectOrderStore()
                    return
                }
                if (StaticData.orderTimeInfo == null) {
                    showSelectOrderTime()
                    return
                }
                if (storeOrderStatus == 1) {
                    callOrderMenuApi(storeCode)
                } else {
                    callOrderMenuApi(storeCode)
                }
            }
        }
    }

    /**
     * Shows the date from the order-time response followed by the picked time; for example, h "12"
     * and m "30" append " 12:30". It records date, hour, minute and makeTime in
     * StaticData.orderTimeInfo, which the buttons and later screens read.
     */
    private fun setOrderTime(orderTime: OrderTime.Response, h: String, m: String) {
        tvOrderTime?.text = orderTime.data.sysDate + " ${h}:${m}"
        val orderTimeInfo = OrderTimeInfo(
            sysTime = orderTime.data.sysDate,
            hour = h,
            min = m,
            makeTime = orderTime.data.makeTime
        )
        StaticData.orderTimeInfo = orderTimeInfo
    }

    /**
     * Calls updateViewOrderStore first, so every call also clears any chosen time and, when a
     * store is set, refetches its order times. Then the title and the first-order or again-order
     * buttons follow StaticData.orderStatus.
     */
    private fun setOrderStatus() {
        updateViewOrderStore()
        when (StaticData.orderStatus) {
            OrderStatus.FIRST -> {
                setTitleName = "我要點餐"
                firstOrderLayout?.show()
                tvOrderAgain?.hide()
            }
            OrderStatus.AGAIN -> {
                setTitleName = "再次訂購"
                tvHistory?.hide()
                firstOrderLayout?.hide()
                tvOrderAgain?.show()
            }
        }
    }

    /**
     * Fetches service hours for a store. The tip text is filled only when weekdayStartTime is
     * non-empty and lastOrderStatus is 0; then the four hour fields are also copied onto
     * StaticData.orderStore, where callOrderTime reads them. Any other case blanks the text.
     */
    fun callWorkInfo(storeCode: String) {
        // requireContext in work would throw once the fragment is detached, so nothing runs in
        // that state.
        if (isAdded) {
            ApiCaller(WorkInfo())
                .setRequest(WorkInfo.Request(storeCode))
                .dispatch(object : ApiCaller.Callback<WorkInfo.Response> {
                    override fun isSuccessful(response: WorkInfo.Response) {
                        tvOrderTipTime?.text = if (response.data.weekdayStartTime.isNotEmpty() && response.data.lastOrderStatus == 0) {
                            StaticData.orderStore?.apply {
                                weekdayStartTime = response.data.weekdayStartTime
                                weekdayEndTime = response.data.weekdayEndTime
                                holidayStartTime = response.data.holidayStartTime
                                holidayEndTime = response.data.holidayEndTime
                            }
                            "服務時間：平日${response.data.weekdayStartTime} - " +
                                    "${response.data.weekdayEndTime} / 假日" +
                                    "${response.data.holidayStartTime} - ${response.data.holidayEndTime}" +
                                    "\n最後點餐時間：${response.data.lastOrderTime} 前"
                        } else ""
                        // Replaces any tipMoney value shown by initEvent.
                        tvOrderTipMoney?.text = "${response.data.maxOrderAmount}元"

                        // Status 0 only passes true to setOrderEnable, which still needs a store
                        // and a time. Status 4 shows the closed-for-today dialog, and other values
                        // change nothing here.
                        when (response.data.lastOrderStatus) {
                            0 -> {
                                //開放點餐
                                setOrderEnable(true)
                            }
                            4 -> {
                                showEndStore()
                            }
                        }
                        // Stored whatever the status is, not only for status 0.
                        lastOrderTime = response.data.lastOrderTime
                    }

                    // Each failure path shows the same error dialog and disables both buttons.
                    override fun isFail(response: BaseApi.ApiResponse) {
                        showNetworkErrorDialog(
                            view?.resources?.getString(R.string.network_connection_error),
                            view?.resources?.getString(R.string.internet_error)
                        )
                        setOrderEnable(false)
                    }

                    override fun isNull() {
                        showNetworkErrorDialog(
                            view?.resources?.getString(R.string.network_connection_error),
                            view?.resources?.getString(R.string.internet_error)
                        )
                        setOrderEnable(false)
                    }

                    override fun isNetworkError() {
                        showNetworkErrorDialog(
                            view?.resources?.getString(R.string.network_connection_error),
                            view?.resources?.getString(R.string.internet_error)
                        )
                        setOrderEnable(false)
                    }
                })
                .work(requireContext())
        }
    }

    /**
     * 是否開放點餐，只有在有選取門市及取餐時間時才會開放點餐
     */
    internal fun setOrderEnable(enable: Boolean) {
        // Does nothing when the view is absent. enable is ANDed with the two StaticData checks, so
        // passing true alone never enables the buttons; tvOrderAgain copies the result so both
        // buttons agree.
        if (tvStartOrder != null) {
            tvStartOrder?.isEnabled = enable && StaticData.orderStore?.code != null && StaticData.orderTimeInfo != null
            tvOrderAgain?.isEnabled = tvStartOrder?.isEnabled ?: false
        }
    }

    /**
     * 選擇取餐時間
     */
    private fun getSetTimePicker(onOptionsSelectListener: OnOptionsSelectListener): OptionsPickerView<String> {
        // Returns a picker without data; the caller supplies the data through setPicker and then
        // calls show.
        return OptionsPickerBuilder(
            requireContext(),
            onOptionsSelectListener
        ).setSubmitText(getString(R.string.make_sure))
            .setTitleText("取餐時間")
            .build()
    }

    /**
     * 營業資訊Dialog
     */
    private fun showWorkInfoDialog(workInfo: WorkInfo.Response) {
        // Skips building a second dialog while the previous one is still on screen.
        if (workInfoDialog?.isShowing == true) return

        // Fills the dialog's own copies of the tip views from the given response; the fragment's
        // labels are untouched.
        workInfoDialog = DialogBuilder(requireContext(), R.layout.dialog_work_info).setOnViewInit { dialog ->
            dialog.findViewById<TextView>(R.id.tvOrderTipTime).apply {
                text = "平日${workInfo.data.weekdayStartTime} - " +
                        "${workInfo.data.weekdayEndTime}/" +
                        "假日${workInfo.data.holidayStartTime} - ${workInfo.data.holidayEndTime}" +
                        "\n最後點餐時間：${workInfo.data.lastOrderTime} 前"
            }
            dialog.findViewById<TextView>(R.id.tvOrderTipMoney).apply {
                text = "${workInfo.data.maxOrderAmount}元"
            }
            dialog.findViewById<View>(R.id.btnIKnow).apply {
                setOnClickListener {
                    dialog.dismiss()
                }
            }
        }.show()
    }

    /**
     * 未選取門市Dialog
     */
    private fun showSelectOrderStore() {
        // Shown by onClick when no store code is set.
        MaterialDialogBuilder(requireContext())
            .setTitle("取餐門市")
            .setMessage("請選擇取餐門市")
            .setPositiveButton("確定")
            .show()
    }

    /**
     * 未選取取餐時間Dialog
     */
    private fun showSelectOrderTime() {
        // Shown by onClick when StaticData.orderTimeInfo is null.
        MaterialDialogBuilder(requireContext())
            .setTitle("取餐時間")
            .setMessage("請選擇取餐時間")
            .setPositiveButton("確定")
            .show()
    }

    /**
     * 無可取餐時間Dialog
     */
    private fun showNotOrderTime() {
        // Shown when the time row is tapped but hour or min is empty.
        MaterialDialogBuilder(requireContext())
            .setTitle("取餐時間")
            .setMessage("無可取餐時間")
            .setPositiveButton("確定")
            .show()
    }

    /**
     * 超過今日打烊時間對話框，狀態4
     */
    private fun showEndStore() {
        // Path for status 4 from callWorkInfo and callOrderTime. Confirming drops the store and
        // all time state through clearOrderInfo, then navigates to the index page.
        MaterialDialogBuilder(requireContext())
            .setTitle("訂餐時間已截止")
            .setMessage("今日訂餐時間已截止")
            .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick { override fun onClick(dialog: Dialog) {
                StaticData.orderStore = null
                clearOrderInfo()
                MainActivity.of(this@OrderSettingFragment)?.goToIndex()
                dialog.dismiss()
            } })
            .show()
    }

    /**
     * 訂餐時間已截止對話框，狀態2
     */
    private fun showOrderTimeEndDialog(endTime: String, goToIndex: Boolean) {
        // Path for status 2. Confirming drops the store, so updateViewOrderStore only blanks the
        // labels without another order-time call. goToIndex decides whether to also leave for the
        // index page; callOrderTime passes false.
        MaterialDialogBuilder(requireContext())
            .setTitle("訂餐時間已截止")
            .setMessage("今日最後點餐時間為${endTime}，\n目前已無法訂餐囉！")
            .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick { override fun onClick(dialog: Dialog) {
                StaticData.orderStore = null
                updateViewOrderStore()
                if (goToIndex) {
                    MainActivity.of(this@OrderSettingFragment)?.goToIndex()
                }
                dialog.dismiss()
            } })
            .show()
    }

    /**
     * 本日已無法接收訂單對話框
     */
    private fun showCannotAddNewOrderDialog(goToIndex: Boolean) {
        // Used when the order-time response has no periods. callOrderTime nulls
        // StaticData.orderStore right after showing this dialog, so by the time it is confirmed
        // updateViewOrderStore blanks the store instead of refetching.
        MaterialDialogBuilder(requireContext())
            .setTitle("本日已無法接收訂單")
            .setMessage("非常抱歉，\n本日訂單已超過當日製作量，\n目前已無法接收新的訂單。")
            .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick { override fun onClick(dialog: Dialog) {
                updateViewOrderStore()
                if (goToIndex) {
                    MainActivity.of(this@OrderSettingFragment)?.goToIndex()
                }
                dialog.dismiss()
            } })
            .show()
    }

    /**
     * 訂餐時間即將截止訊息
     * @param endTime 最後點餐時間
     * @param event 確定按下後會執行的事件
     */
    private fun showOrderTimeWillEndDialog(endTime: String, event: (() -> Unit)? = null) {
        // Dismisses before running event, so event runs with the dialog already gone.
        // callOrderTime passes no event for status 1.
        MaterialDialogBuilder(requireContext())
            .setTitle("訂餐時間即將截止")
            .setMessage("最後點餐時間${endTime}前\n請您盡速送出訂單。")
            .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick { override fun onClick(dialog: Dialog) {
                dialog.dismiss()
                event?.invoke()
            } }).show()
    }

    /**
     * 取得選單資料
     */
    private fun callOrderMenuApi(storeCode: String) {
        if (isAdded) {
            // The database read runs on the database query executor. A cached menu for the store
            // is parsed into StaticData.menuData; when none is cached, menuData keeps whatever it
            // held before.
            app.db.queryExecutor.execute {
                val menu = app.db.menu().get(storeCode)
                if (menu != null) {
                    StaticData.menuData =
                        Gson().fromJson(menu.dataJson, MenuList.Data::class.java)
                }

                // The cache timestamp is sent only when a parsed menu list exists; otherwise the
                // request carries an empty finalStorageTime. For example, a cached row whose JSON
                // has no menu sends "".
                var finalTime = menu?.finalStorageTime ?: ""
                if (StaticData.menuData?.menu == null) {
                    finalTime = ""
                }

                // The API call is made back on the UI thread, and it is skipped entirely if
                // mainActivity is null.
                mainActivity?.runOnUiThread {
                    ApiCaller(MenuList())
                        .setRequest(
                            MenuList.Request(
                                storeCode = storeCode,
                                finalStorageTime = finalTime
                            )
                        )
                        .dispatch(object : ApiCaller.Callback<MenuList.Response> {
                            override fun isSuccessful(response: MenuList.Response) {
                                // When cover is true, the response replaces both the stored row
                                // (written on the executor) and menuData. When cover is false, the
                                // cached menu is kept and only its paymentTypes are taken from the
                                // response.
                                if (response.cover) {
                                    val newMenu = Menu(
                                        storeId = storeCode,
                                        finalStorageTime = response.finalStorageTime,
                                        dataJson = Gson().toJson(response.data)
                                    )
                                    app.db.queryExecutor.execute {
                                        app.db.menu().replaceMenu(newMenu)
                                    }
                                    StaticData.menuData = response.data
                                } else {
                                    StaticData.menuData?.paymentTypes = response.data.paymentTypes
                                }

                                //再次訂購時將歷史訂單寫入購物車
                                if (StaticData.orderStatus == OrderStatus.AGAIN) {
                                    if (storeCode == null) {
                                        // 補上菜單
                                        StaticData.menuData = response.data
                                    }
                                    historyInfo?.let { historyInfo: HistoryInfo ->
                                        setInfoToOrderItem(historyInfo)
                                    }
                                }

                                // The chain continues only on success; every failure stops it with
                                // an error dialog.
                                callFavoriteProduct(storeCode)
                            }

                            override fun isFail(response: BaseApi.ApiResponse) {
                                showNetworkErrorDialog()
                            }

                            override fun isNull() {
                                showNetworkErrorDialog()
                            }

                            override fun isNetworkError() {
                                showNetworkErrorDialog()
                            }
                        })
                        .work(requireContext(), mainActivity)
                }
            }
        }
    }

    /**
     * Second step of the chain: stores the favorite list as a mutable copy, then requests coupons.
     */
    internal fun callFavoriteProduct(storeCode: String) {
        if (isAdded) {
            ApiCaller(FavoriteProduct())
                .setRequest(
                    FavoriteProduct.Request(
                        storeCode = storeCode
                    )
                )
                .dispatch(object : ApiCaller.Callback<FavoriteProduct.Response> {
                    override fun isSuccessful(response: FavoriteProduct.Response) {
                        StaticData.favoriteData = response.data.toMutableList()
                        callApiSelectionCoupon(storeCode)
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                        showNetworkErrorDialog()
                    }

                    override fun isNull() {
                        showNetworkErrorDialog()
                    }

                    override fun isNetworkError() {
                        showNetworkErrorDialog()
                    }
                })
                .work(requireContext(), mainActivity)
        }
    }

    /**
     * Last step of the chain: requests coupons with an empty type, stores them and enters the
     * order menu. For a repeat order it also opens the cart with this fragment's arguments, so the
     * cart receives the same HistoryInfo.
     */
    private fun callApiSelectionCoupon(storeCode: String) {
        if (isAdded) {
            ApiCaller(OrderTicket())
                .setRequest(OrderTicket.Request(storeCode = storeCode, type = ""))
                .dispatch(object : ApiCaller.Callback<OrderTicket.Response> {
                    override fun isSuccessful(response: OrderTicket.Response) {
                        StaticData.couponData = response.data
                        goToOrder()
                        if (StaticData.orderStatus == OrderStatus.AGAIN) {
                            BaseFragment.of(this@OrderSettingFragment)?.add(CartFragment().apply { arguments = this@OrderSettingFragment.arguments })
                        }
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                        showNetworkErrorDialog()
                    }

                    override fun isNull() {
                        showNetworkErrorDialog()
                    }

                    override fun isNetworkError() {
                        showNetworkErrorDialog()
                    }
                })
                .work(requireContext(), mainActivity)
        }
    }

    /**
     * Fetches pickup periods for a store and decides from status whether ordering can go on: 0
     * open, 1 closing soon, 2 past the last order time, 3 store connection problem, 4 closed for
     * today. storeName and storeNumber are used only in the status 3 message.
     */
    private fun callOrderTime(storeCode: String, storeName: String, storeNumber: String) {
        if (isAdded) {
            ApiCaller(OrderTime())
                .setRequest(OrderTime.Request(storeCode))
                .dispatch(object : ApiCaller.Callback<OrderTime.Response> {
                    override fun isSuccessful(response: OrderTime.Response) {
                        //驗證是否能夠點餐
                        storeOrderStatus = response.data.status
                        lastOrderTime = response.data.lastOrderTime
                        // && binds tighter than ||, so the tip text is rebuilt when a store is set
                        // and status is 0, or whenever status is 1. The hours come from
                        // StaticData.orderStore, as filled by callWorkInfo. The null check on
                        // weekdayStartTime also ensures orderStore is non-null for the !! reads.
                        if (StaticData.orderStore != null && response.data.status == 0 || response.data.status == 1) {
                            if (StaticData.orderStore?.weekdayStartTime != null) {
                                tvOrderTipTime?.let {
                                    val weekdayStartTime = StaticData.orderStore!!.weekdayStartTime
                                    val weekdayEndTime = StaticData.orderStore!!.weekdayEndTime
                                    val holidayStartTime = StaticData.orderStore!!.holidayStartTime
                                    val holidayEndTime = StaticData.orderStore!!.holidayEndTime

                                    it.text = "服務時間：平日${weekdayStartTime} - ${weekdayEndTime}" +
                                            " / 假日${holidayStartTime} - ${holidayEndTime}\n" +
                                            "最後點餐時間：${response.data.lastOrderTime} 前"
                                }
                            }
                        }

                        when (response.data.status) {
                            0 -> {
                                //不主動顯示訊息框
                            }
                            1 -> {
                                //訂單即將截止訊息
                                showOrderTimeWillEndDialog(response.data.lastOrderTime)
                            }
                            // Statuses 2, 3 and 4 return before the period lists are stored, so
                            // orderTime stays null and the time row ignores taps.
                            2 -> {
                                showOrderTimeEndDialog(lastOrderTime, false)
                                return
                            }
                            3 -> {
                                //門市網路連線異常
                                val phoneSpan = SpannableString(storeNumber)
                                Linkify.addLinks(
                                    phoneSpan,
                                    Linkify.ALL
                                )
                                val publicErrorMessage = SpannableStringBuilder().apply {
                                    append("您無法繼續完成訂單。")
                                    append(" 請直接與門市聯繫訂餐，")
                                    append(" 不便之處敬請見諒。")
                                    append("\n")
                                    append("$storeName：")
                                    append(phoneSpan)
                                }
                                // The error dialog is given a callback that drops the store and
                                // blanks the store and time labels.
                                showNetworkErrorDialog("門市網路連線異常", publicErrorMessage,
                                    {
                                        StaticData.orderStore = null
                                        updateViewOrderStore()
                                    }
                                )
                                return
                            }
                            4 -> {
                                showEndStore()
                                return
                            }
                        }
                        // A store that passes the status checks but has no periods cannot take
                        // orders. The store is dropped after the dialog is shown.
                        if (response.data.period.isEmpty()) {
                            showCannotAddNewOrderDialog(goToIndex = false)
                            StaticData.orderStore = null
                            return
                        }
                        // Only a response that passed every check above reaches here. Each period
                        // gives one hour and its own minute list, which keeps index i aligned
                        // between hour and min. For example, periods 11 with [30,45] and 12 with
                        // [00] give hour [11,12].
                        orderTime = response
                        hour = response.data.period.map { it.hour }
                        min = response.data.period.map { it.min.map { m -> m } }
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                        showNetworkErrorDialog()
                    }

                    override fun isNull() {
                        showNetworkErrorDialog()
                    }

                    override fun isNetworkError() {
                        showNetworkErrorDialog()
                    }
                })
                .work(requireContext())
        }
    }

    /**
     * 進入點餐流程
     */
    fun goToOrder() {
        // isOrderMode is set only when OrderFragment exists and reports that the add succeeded.
        if (OrderFragment.of(this)?.add(OrderMenuFragment::class) == true) {
            StaticData.isOrderMode = true
        }
    }

    /**
     * 清空已選擇的訂單資訊
     */
    fun clearOrderInfo() {
        // Unlike updateViewOrderStore, this makes no API call and leaves hour and min as they are;
        // orderTime being null is enough to block the time picker.
        tvOrderTipTime?.text = ""
        storeOrderStatus = -1
        lastOrderTime = ""
        StaticData.orderStore = null
        StaticData.orderTimeInfo = null
        orderTime = null
        tvOrderTime?.text = ""
        tvOrderStore?.text = ""
    }

    /**
     * 更新已選擇的門市資訊
     */
    fun updateViewOrderStore() {
        // Every call clears the chosen time, so picking or refreshing a store always requires
        // picking a time again.
        tvOrderTime?.text = ""
        tvOrderTipTime?.text = ""
        StaticData.orderTimeInfo = null
        orderTime = null
        hour = listOf()
        min = listOf()
        when (val store = StaticData.orderStore) {
            null -> {
                tvOrderStore?.text = ""
            }
            else -> {
                tvOrderStore?.text = store.city + store.district + "\n" + store.name
                // A missing name or phone becomes an empty string; both are used only in the
                // status 3 message.
                callOrderTime(store.code, store.name ?: "", store.phone ?: "")
            }
        }
        // Leaves both buttons disabled here, since orderTimeInfo was just cleared and only
        // setOrderTime in this code sets it again.
        setOrderEnable(true)
    }

    /**
     * 將歷史訂單放進orderData.orderItem
     */
    internal fun setInfoToOrderItem(historyInfo: HistoryInfo): Boolean {
        // Requires menuData to be loaded and throws otherwise. A non-empty cart returns false at
        // once, which keeps repeated calls from adding the history twice. Returns true only when
        // every non-coupon meal was added. For example, with three meals, one using a coupon and
        // one whose product left the menu, it adds one meal and returns false.
        val menuList = StaticData.menuData!!
        if (StaticData.orderData.orderItem.isNotEmpty()) return false

        // Starts true and is cleared by any meal that cannot be matched, for other screens to
        // read.
        StaticData.isProductExist = true

        var allProductExist = true

        // Coupon meals are skipped entirely; they are not counted as missing.
        historyInfo.meals?.filter {
            /**
             * 當是優惠券訂單還是不需要填入訂單
             * isUseCoupon == true
             */
            !it.useCoupon
        }?.forEach {  //歷史訂單中的訂單品項

            var detailExist = true
            var find: MenuList.Detail? = null


            Log.d(TAG, "history [歷史訂單中的訂單品項] => $it")

            // Each component of the meal must still exist in the current menu; one missing
            // component drops the whole meal.
            for (detailInHistoryItem in it.detail) {

                find = null

                Log.d(TAG, "detail = $detailInHistoryItem")
                Log.d(TAG, "code = ${detailInHistoryItem.code} type = ${detailInHistoryItem.type}")

                when (detailInHistoryItem.itemFlag) {
                    // Package component: the meal's menu product must have a package option
                    // (itemFlag 4) listing this code, and the component must also be a product
                    // itself.
                    4 -> {
                        find = menuList.findProduct(it.code, it.type)?.detail?.filter { it1 ->
                            it1.itemFlag == 4
                        }?.find { dp ->
                            dp.items.firstOrNull { i ->
                                i.code == detailInHistoryItem.code
                            } != null
                        }

                        Log.d(TAG, "find = $find ")

                        // The component must also be a product of its own, as
                        // getOrderItemInPackage indexes the product list with it.
                        if (find == null || menuList.findProductIndex(detailInHistoryItem.code, detailInHistoryItem.type) == -1) {
                            detailExist = false
                        }
                    }
                    // Group item: the chosen item must be a product in the menu.
                    1 -> {
                        val detailIndex =
                            menuList.findProductIndex(
                                detailInHistoryItem.code,
                                detailInHistoryItem.type
                            )

                        Log.d(TAG, "1 detailIndex = $detailIndex")

                        if (detailIndex == -1) {
                            detailExist = false
                        }
                    }

                }

            }

            // The meal must appear in the menu through findInMenu and also as a product through
            // findProductIndex; getOrderItem uses the latter index. A null code counts as missing.
            val productIndex = it.code?.let { code ->
                menuList.findInMenu(code, it.type)
            }

            val checkProductIndex = menuList.findProductIndex(it.code, it.type)

            when {
                productIndex == -1 || productIndex == null || checkProductIndex == -1 || !detailExist -> {
                    StaticData.isProductExist = false
                    allProductExist = false
                }
                else -> {
                    // The quantity is recorded under the item's code and type, next to the item
                    // itself.
                    getOrderItem(it, menuList, checkProductIndex).apply {
                        StaticData.orderData.orderItem.add(this)
                        StaticData.orderData.orderQuantity.add(
                            OrderQuantity(code, type, quantity)
                        )
                    }
                }
            }
        }
        return allProductExist
    }

    private fun getOrderItem(
        historyItem: HistoryItemInfo,
        menuList: MenuList.Data,
        productIndex: Int
    ): OrderItem {
        // The cart item is built from the current menu product, so name, price and detail come
        // from today's menu while quantity and comment come from the history.
        val product =
            menuList.product[productIndex]

        Log.d(TAG, "History  [MENU]找到產品 => $product")

        val orderItem = OrderItem(
            index = productIndex,
            name = product.name,
            code = product.code,
            type = product.type,
            price = product.price,
            quantity = historyItem.qty,
            comment = historyItem.comment,
            menuListDetail = product.detail,
        )

        var detailProduct: MenuList.Product? = null

        for (historyDetail in historyItem.detail) {

            // For type 2 products, each component found as a product is remembered in
            // detailProduct, yet its selection is still resolved against the parent. A component
            // not found as a product is resolved against the last remembered component, or the
            // parent if none has been found yet. For example, details A (a product) then B (not
            // one) resolve A on the parent and B on A.
            if (product.type == 2) {

                val detailIndex =
                    menuList.findProductIndex(historyDetail.code, historyDetail.type)

                Log.d(TAG, "histiory detailIndex = $detailIndex")

                if (detailIndex != -1) {
                    detailProduct =
                        menuList.product[detailIndex]
                    setOrderSelectionItem(product, historyDetail, orderItem)
                } else {
                    product.let {
                        setOrderSelectionItem(detailProduct ?: it, historyDetail, orderItem)
                    }
                }
            } else {
                setOrderSelectionItem(product, historyDetail, orderItem)
            }
        }
        return orderItem
    }

    private fun setOrderSelectionItem(
        menuProduct: MenuList.Product,
        detail: HistoryItemExtraInfo,
        orderItem: OrderItem
    ) {
        // setOrderSelectionItem matches one history detail to a menu option and adds the result to
        // orderItem: as a selection, or for itemFlag 4 as a package sub-item.
        var itemIndex = 0

        var checked = false

        var findItem: MenuList.DetailItem? = null

        // 同一個 detail 中有多個相符項目時取最後一個
        val findDetail = menuProduct.detail.find { d ->
            Log.d(TAG, "history ==> menuProduct.detail" + d)

            for ((index, detailItem) in d.items.withIndex()) {

                Log.d(TAG, "history detailitem = $detailItem")

                if (detailItem.code == detail.code) {
                    itemIndex = index
                    findItem = detailItem
                    checked = detailItem.default
                }
            }
            return@find findItem != null
        }

        Log.d(TAG, "history ==>[折扣1]" + detail.itemFlag)
        Log.d(TAG, "history ==>[折扣2]" + findDetail)

        when (detail.itemFlag) {

            // Group choice: for type 2 products it also sets the group fields on the item itself.
            // It is added even without a menu match, using the history amount as the price.
            1 -> {
                if (menuProduct.type == 2) {
                    orderItem.groupCode = detail.code
                    orderItem.groupType = detail.type
                    orderItem.groupName = detail.name
                }

                // addPrice prefers the current menu price and falls back to the historic amount.
                OrderSelectionItem(
                    itemFlag = detail.itemFlag,
                    title = findDetail?.title ?: "",
                    code = detail.code,
                    type = detail!!.type,
                    name = detail.name,
                    addPrice = findItem?.addPrice ?: detail.amount,
                    selectIndex = itemIndex,
                    isDefaultItem = false,
                ).run {

                    Log.d(TAG, "history ==>[群組商品]" + this)
                    orderItem.orderSelectionItem.add(this)

                }
            }

            // Add-ons and seasonings are added only when the menu still lists them.
            2, 3 -> {

                if (findDetail != null) {

                    OrderSelectionItem(
                        itemFlag = detail.itemFlag,
                        title = findDetail?.title ?: "",
                        code = detail.code,
                        type = detail!!.type,
                        name = detail.name,
                        addPrice = findItem?.addPrice ?: detail.amount,
                        selectIndex = itemIndex,
                        isDefaultItem = false,
                    ).run {
                        Log.d(TAG, "history ==>[加料品/調味]" + this)
                        orderItem.orderSelectionItem.add(this)

                    }
                }
            }

            4 -> {

                // single requires exactly one itemFlag 4 detail with the history optionId and
                // throws otherwise; setInfoToOrderItem only checks that some package option lists
                // the code.
                val orderPackageOption =
                    menuProduct.detail.filter { pd ->
                        pd.itemFlag == 4
                    }.single {
                        it.optionId == detail.optionId
                    }

                Log.d(TAG, "history ==>[折扣4]" + orderPackageOption.discount)

                // checked, the menu's default flag for this item, marks whether the sub-item is a
                // default.
                getOrderItemInPackage(detail, checked, orderPackageOption.discount)
                    .run {
                        orderItem.packageItem.add(this)
                        Log.d(TAG, "history ==>[套餐品項]" + this)
                    }
            }
        }

    }

    private fun getOrderItemInPackage(
        detail: HistoryItemExtraInfo,
        isDefault: Boolean,
        discount: Int
    ): OrderItem {
        // Relies on setInfoToOrderItem having checked that the component is a product, since an
        // index of -1 would fail at the product lookup. Quantity is always 1. comboDetail options
        // are resolved against the component's own menu entry through setOrderSelectionItem.
        val menuList = StaticData.menuData!!
        val detailProductIndex =
            menuList.findProductIndex(detail.code, detail.type)

        val detailProduct =
            menuList.product[detailProductIndex]

        Log.d(TAG, "history [訂單，套餐下的項目] = $detail")
        Log.d(TAG, "history [MENU]查找菜單中的detail產品 = $detailProduct")

        val orderItemInPackage = OrderItem(
            index = detailProductIndex,
            name = detailProduct.name,
            code = detailProduct.code,
            type = detailProduct.type,
            price = detailProduct.price,
            quantity = 1,
            optionId = detail.optionId,
            comment = detail.comment,
            discount = discount,
            isDefault = isDefault,
            menuListDetail = detailProduct.detail,
        )

        detail.comboDetail?.forEach {
            setOrderSelectionItem(detailProduct, it, orderItemInPackage)
        }

        return orderItemInPackage
    }

    override fun onResume() {
        super.onResume()

        // Runs only when visible. setOrderStatus refetches order times, and work info is refreshed
        // when the main pager shows page 1 and no history navigation is pending.
        if (this.isVisible) {
            setOrderStatus()

            // 如果選擇的 index 是 1 更新此頁面資訊
            val shouldRefreshWorkInfo =
                MainActivity.of(this)?.vpMain?.currentItem == 1 && !OrderFragment.IS_GO_TO_HISTORY

            if (shouldRefreshWorkInfo) {
                StaticData.orderStore?.code?.let { code ->
                    callWorkInfo(code)
                }
            }
        }

    }

    override fun onPause() {
        super.onPause()

        StaticData.orderStore = StaticData.orderStore
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment becomes visible, the status view is reapplied. Unless the user is
        // going to history, a missing store clears all order info and calls callWorkInfo with an
        // empty code.
        if (!hidden) {
            setOrderStatus()
            if (!OrderFragment.IS_GO_TO_HISTORY) {
                if (StaticData.orderStore == null) {
                    clearOrderInfo()
                    callWorkInfo("")
                }
            }
        }
    }
}

/**
 * GONE also removes the view from layout, unlike INVISIBLE.
 */
private fun View.show() { visibility = View.VISIBLE }

private fun View.hide() { visibility = View.GONE }
