/*
 * Lists the member's past orders and lets one be ordered again or collected from a food locker.
 * historyAPI loads the orders into OrderHistoryAdapter, whose button clicks come back through
 * itemClick. Reordering writes to the shared StaticData state (order mode, order status, coupons,
 * menu, store, order items) and then pushes OrderSettingFragment through the enclosing
 * OrderFragment. setInfoToOrderItem rebuilds a history order as OrderItem entries against
 * StaticData.menuData, matching each meal and its details by code and type through getOrderItem,
 * setOrderSelectionItem and orderItemInPackage, so menuData must be loaded before it runs.
 */
package com.lanrivio.memberapp.features.order

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.api.OrderHistory
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.components.BaseDialog
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.OrderQuantity
import com.lanrivio.memberapp.data.OrderSelectionItem
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.database.entity.Menu
import com.lanrivio.memberapp.features.common.FoodLockerDialogActivity
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.order.OrderHistoryAdapter.BtnEvent
import com.lanrivio.memberapp.features.order.OrderHistoryAdapter.ItemClick
import com.lanrivio.memberapp.model.HistoryInfo
import com.lanrivio.memberapp.model.HistoryItemExtraInfo
import com.lanrivio.memberapp.model.HistoryItemInfo
import com.lanrivio.memberapp.model.OrderStatus

class OrderHistoryFragment : HeaderBaseFragment(R.layout.fragment_recycler_view) {
    override val initTitleName: String
        get() = "歷史訂單查詢"

    override val initShowBack: Boolean
        get() = true

    val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    val imageReload by bindView<ImageView>(R.id.img_reload)
    val textReload by bindView<TextView>(R.id.text_reload_description)
    val imageEmpty by bindView<ImageView>(R.id.img_empty)
    val textEmpty by bindView<TextView>(R.id.text_empty)
    val emptyLayout by bindView<ConstraintLayout>(R.id.empty_layout)

    /**
     * Lazy, so the adapter is built on first use in initView, when the fragment is attached and
     * context is not null. It also keeps itemClick, which is declared below and initialised after
     * this delegate, from being read before it is set.
     */
    private val adapter by lazy {
        OrderHistoryAdapter(context!!, itemClick)
    }

    /**
     * Dispatches adapter button clicks by comparing BtnEvent names; any other event is ignored.
     */
    private val itemClick = object : ItemClick {
        override fun onItemClick(historyInfo: HistoryInfo, btnEvent: BtnEvent) {

            when (btnEvent.name) {
                // Reorder fetches the coupons of the order's store, clears order mode, and opens
                // order settings with the history order passed as a parcelable under
                // key_is_history.
                BtnEvent.BtnOrder.name -> {
                    callApiSelectionCoupon(historyInfo.store?.code)
                    StaticData.isOrderMode = false
                    StaticData.orderStatus = OrderStatus.AGAIN
                    OrderFragment.of(this@OrderHistoryFragment)?.add(OrderSettingFragment::class) { bundle ->
                        bundle.putBoolean("key_is_from_history", true)
                        bundle.putParcelable("key_is_history", historyInfo)
                    }
                }
                // Take meal opens the food locker dialog activity with the order number under
                // order_number.
                BtnEvent.BtnTakeMeal.name -> {

                    var intent = Intent()
                    intent.setClass(requireContext(), FoodLockerDialogActivity::class.java)
                    val args = Bundle()
                    args.putString("order_number", historyInfo.ordNo)
                    intent.putExtras(args)
                    startActivity(intent)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Order items are shared through StaticData, so leaving this screen drops any items
        // rebuilt from a history order, with their quantities.
        StaticData.orderData.orderItem.clear()
        StaticData.orderData.orderQuantity.clear()
    }

    /**
     * Both reload views retry the history request, and both empty-state views leave the screen;
     * the back check below runs on every click, after the base handling.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            imageReload, textReload -> historyAPI()
            imageEmpty, textEmpty -> onBackClick()
        }

        // When OrderFragment.IS_GO_TO_BACK is set, back goes to the member screen and the flag is
        // reset, so it applies to one back press only.
        if (v?.id == R.id.llBack) {
            if (OrderFragment.IS_GO_TO_BACK) {
                MainActivity.of(this@OrderHistoryFragment)?.goToMember()
                OrderFragment.IS_GO_TO_BACK = false
            }
        }
    }

    /**
     * Requests the coupons usable at the given store and stores them in StaticData.couponData.
     * Failures, empty responses and network errors leave the coupon data unchanged and show
     * nothing. The null cast picks the work overload that takes a BaseDialog.
     */
    private fun callApiSelectionCoupon(storeCode: String?) {
        ApiCaller(OrderTicket())
            .setRequest(OrderTicket.Request(storeCode, ""))
            .dispatch(object : ApiCaller.Callback<OrderTicket.Response> {
                override fun isSuccessful(response: OrderTicket.Response) {
                    StaticData.couponData = response.data
                }

                override fun isFail(response: BaseApi.ApiResponse) {}

                override fun isNull() {}

                override fun isNetworkError() {}

            })
            .work(null as BaseDialog?)
    }

    /**
     * Loads the menu for the store, sending finalStorageTime (empty when null) with the request,
     * then rebuilds the history order against it. Any failure shows the network error dialog, and
     * nothing is rebuilt.
     */
    private fun callOrderMenuApi(storeCode: String?, historyInfo: HistoryInfo, finalStorageTime: String?) {
        ApiCaller(MenuList())
            .setRequest(MenuList.Request(storeCode = storeCode, finalStorageTime = finalStorageTime ?: ""))
            .dispatch(object : ApiCaller.Callback<MenuList.Response> {
                override fun isSuccessful(response: MenuList.Response) {
                    // With no store code the response is only kept in memory, not written to the
                    // database.
                    if (storeCode == null) {
                        StaticData.menuData = response.data
                    } else {
                        // When cover is set the response holds a full menu: it is saved under the
                        // store code with its new finalStorageTime on the database executor, off
                        // the calling thread, and becomes the current menu.
                        if (response.cover){
                            val menu = Menu(storeCode, response.finalStorageTime, Gson().toJson(response.data))
                            app.db.queryExecutor.execute { app.db.menu().replaceMenu(menu) }

                            StaticData.menuData = response.data
                        }else{
                            // Otherwise only the payment types are taken from the response and
                            // merged into the menu already in memory; setInfoToOrderItem below
                            // still requires menuData to be set.
                            StaticData.menuData?.let {
                                it.paymentTypes = response.data.paymentTypes
                            }

                        }

                    }

                    setInfoToOrderItem(historyInfo)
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

    /**
     * Rebuilds the history order into StaticData.orderData, replacing any current items, then
     * opens order settings in order mode. Meals paid with a coupon are skipped and don't affect
     * the result. A meal is added only when it and its checked details are found in the menu;
     * otherwise it is dropped, isProductExist is cleared and the result is false. So true means
     * every non-coupon meal was restored, which includes the case where meals is null or empty.
     */
    fun setInfoToOrderItem(historyInfo: HistoryInfo): Boolean {
        // Throws if no menu is loaded, so callers must set StaticData.menuData first.
        val menuData = StaticData.menuData!!
        StaticData.orderStore = historyInfo.store
        StaticData.orderData.orderItem.clear()
        StaticData.orderData.orderQuantity.clear()
        StaticData.isProductExist = true
        var result = true
        historyInfo.meals?.forEach { history -> //取得訂單中的訂單品項
            if (!history.useCoupon) { //排除優惠券
                Log.d(TAG, "history [歷史訂單中的訂單品項] => $history")
                val mealDetail = history.detail
                // every detail is checked (and logged), the flag only records whether any is missing
                var detailExist = true
                for (detail in mealDetail) { //detail訂單品項中的明細
                    Log.d(TAG, "detail = $detail")
                    Log.d(TAG, "code = ${detail.code} type = ${detail.type}")
                    // Only flags 4 and 1 are checked here; details with other flags never cause a
                    // meal to be dropped.
                    when (detail.itemFlag) {
                        4 -> {
                            //4=>訂單的套餐  ＋  foodInPackage
                            val find = menuData.findProduct(history.code, history.type)?.detail?.filter {
                                it.itemFlag == 4
                            }?.find {
                                it.items.any { item ->
                                    item.code == detail.code
                                }
                            }

                            Log.d(TAG, "find = $find ")
                            // The package item must also be a product of its own, as
                            // orderItemInPackage indexes the product list with it.
                            if (find == null || menuData.findProductIndex(detail.code, detail.type) == -1) {
                                detailExist = false
                            }
                        }
                        1 -> {
                            //1=>訂單商品
                            val detailIndex = menuData.findProductIndex(detail.code, detail.type)
                            Log.d(TAG, "1 detailIndex = $detailIndex")
                            if (detailIndex == -1) {
                                detailExist = false
                            }
                        }
                    }
                }

                // Both lookups must succeed: findInMenu for the code within the menu, and
                // findProductIndex for the product list, whose index getOrderItem reads from.
                val productIndex = history.code?.let { menuData.findInMenu(it, history.type) }
                val productItemIndex = menuData.findProductIndex(history.code, history.type)

                // Example: a meal whose product exists but whose flag 1 detail is missing from the
                // product list has detailExist false, so it lands in the else branch.
                if (productIndex != null && productIndex != -1 && productItemIndex != -1 && detailExist) { //判斷全部的訂單品項是否存在於菜單中
                    val orderItem = getOrderItem(history, menuData, productItemIndex)
                    StaticData.orderData.orderItem.add(orderItem)
                    StaticData.orderData.orderQuantity.add(OrderQuantity(orderItem.code, orderItem.type, orderItem.quantity))
                } else {
                    // Once one meal is dropped, isProductExist stays false for the rest of the
                    // pass, while later meals are still tried.
                    StaticData.isProductExist = false
                    result = false
                }
            }
        }

        // Navigation happens even when some or all meals were dropped; only the return value and
        // isProductExist tell the caller.
        StaticData.isOrderMode = true
        StaticData.orderStatus = OrderStatus.AGAIN
        OrderFragment.of(this@OrderHistoryFragment)?.add(OrderSettingFragment::class) { bundle ->
            bundle.putBoolean("key_is_from_history", true)
        }

        return result
    }

    /**
     * Builds the main order item from the menu product at productIndex, with the history quantity
     * and comment. It then turns each history detail into a selection or package entry on that
     * item.
     */
    private fun getOrderItem(historyItem: HistoryItemInfo, menuList: MenuList.Data, productIndex: Int): OrderItem {
        val menuProduct = menuList.product[productIndex]
        Log.d(TAG, "History  [MENU]找到產品 => $menuProduct")
        val orderItem = OrderItem(
            index = productIndex,
            name = menuProduct.name,
            code = menuProduct.code,
            type = menuProduct.type,
            price = menuProduct.price,
            quantity = historyItem.qty,
            comment = historyItem.comment,
            isMainItem = true,
            menuListDetail = menuProduct.detail
        )

        // Holds the last detail found in the product list; later details of a type 2 product that
        // are not products themselves are matched against it.
        var menuDetailProduct: MenuList.Product? = null
        for (detail in historyItem.detail)
            // For type 2, a detail that is a product is matched against the main product's groups,
            // and one that is not is matched against the last preceding product detail. Example:
            // with details [A, B] where only A is a product, A is matched in the main product and
            // B in A's groups. With no preceding product detail, the main product is used.
            if (menuProduct.type == 2) {
                val detailIndex = menuList.findProductIndex(detail.code, detail.type)
                Log.d(TAG, "histiory detailIndex = $detailIndex")
                if (detailIndex != -1) {
                    menuDetailProduct = menuList.product[detailIndex]
                    setOrderSelectionItem(menuProduct, detail, orderItem) //設置組合商品
                } else {
                    setOrderSelectionItem(menuDetailProduct ?: menuProduct, detail, orderItem) //設置組合商品
                }
            } else {
                setOrderSelectionItem(menuProduct, detail, orderItem)
            }
        return orderItem
    }

    /**
     * Finds the first detail group of menuProduct whose items contain the detail's code. The
     * detail is then added to orderItem as a selection (flags 1 to 3) or as a package item (flag
     * 4); other flags are ignored.
     */
    private fun setOrderSelectionItem(menuProduct: MenuList.Product, detail: HistoryItemExtraInfo, orderItem: OrderItem) {
        // The lazy sequence with firstOrNull stops at the first group that has a match.
        val foundItem =
            menuProduct.detail.asSequence().mapNotNull { menuDetail -> //套餐下的品項menuDetail =>全部品項
                Log.d(TAG, "history ==> menuProduct.detail" + menuDetail)
                var data: Triple<Int, MenuList.Detail, MenuList.DetailItem>? = null
                for ((foodItemIndex, detailItem) in menuDetail.items.withIndex()) {
                    Log.d(TAG, "history detailitem = " + detailItem)
                    // Within one group a later item with the same code overwrites an earlier
                    // match, so the last one wins.
                    if (detailItem.code == detail.code) {
                        data = Triple(foodItemIndex, menuDetail, detailItem)
                    }
                }
                data ?: return@mapNotNull null
            }.firstOrNull()

        val isDefault = foundItem?.third?.default ?: false

        // When no group matches, the item index falls back to 0, the title to empty and the price
        // to the history amount.
        val foodItemIndex = foundItem?.first ?: 0
        val findItem = foundItem?.third
        val matchedDetail = foundItem?.second

        Log.d(TAG, "history ==>[折扣1]"  + detail.itemFlag)
        Log.d(TAG, "history ==>[折扣2]"  + matchedDetail)
        when (detail.itemFlag) {
            1 -> {
                // 1=>訂單商品

                if (menuProduct.type == 2) {
                    // Only for type 2 products does a flag 1 detail also become the item's group
                    // code, type and name; a later flag 1 detail overwrites an earlier one.
                    orderItem.groupCode = detail.code
                    orderItem.groupType = detail.type
                    orderItem.groupName = detail.name
                }


                val orderSelectionItem =
                    OrderSelectionItem(detail.itemFlag, matchedDetail?.title?:"", detail.code, detail.type, detail.name, findItem?.addPrice?:detail.amount, foodItemIndex, false)
                Log.d(TAG, "history ==>[群組商品]"  + orderSelectionItem)
                orderItem.orderSelectionItem.add(orderSelectionItem)

            }
            in 2..3 -> {

                // Add-ons and seasonings without a matching group in the menu are dropped, unlike
                // flag 1 details, which are always added.
                if (matchedDetail != null) {
                    val orderSelectionItem =
                        OrderSelectionItem(detail.itemFlag, matchedDetail.title, detail.code, detail.type, detail.name, findItem?.addPrice?:detail.amount, foodItemIndex, false)
                    orderItem.orderSelectionItem.add(orderSelectionItem)
                    Log.d(TAG, "history ==>[加料品/調味]"  + orderSelectionItem)
                }

            }
            // single() throws unless exactly one itemFlag 4 group of menuProduct has the detail's
            // optionId.
            4 -> {
                // 4=>訂單的套餐  ＋  foodInPackage
                val productInPackage = menuProduct.detail.filter { menuDetail -> //menuDetail => 套餐下的品項
                    menuDetail.itemFlag == 4 && menuDetail.optionId == detail.optionId
                }.single()
                Log.d(TAG, "history ==>[折扣4]"  + productInPackage.discount)
                // The package item takes its default flag from the matched item and its discount
                // from the group.
                val packageItem = orderItemInPackage(detail, isDefault,  productInPackage.discount)

                orderItem.packageItem.add(packageItem)
                Log.d(TAG, "history ==>[套餐品項]"  + packageItem)

            }
            else -> {

            }
        }
    }

    /**
     * Builds a package entry from the menu product with the detail's code and type, with quantity
     * 1. It then applies the detail's combo details against that product's own groups, which can
     * recurse into further package items.
     */
    private fun orderItemInPackage(detail: HistoryItemExtraInfo, isDefault:Boolean,  discount:Int): OrderItem {
        // Reads the global menu rather than a passed one, and index -1 would throw, so the product
        // must exist; setInfoToOrderItem checks this for a meal's own flag 4 details.
        var detailIndex = StaticData.menuData!!.findProductIndex(detail.code, detail.type)
        var detailMenuProduct = StaticData.menuData!!.product[detailIndex]

        Log.d(TAG, "history [訂單，套餐下的項目] = $detail")
        Log.d(TAG, "history [MENU]查找菜單中的detail產品 = $detailMenuProduct")

        val orderItem = OrderItem(
            index = detailIndex,
            name = detailMenuProduct.name,
            code = detailMenuProduct.code,
            type = detailMenuProduct.type,
            price = detailMenuProduct.price,
            quantity = 1,
            discount = discount,
            optionId = detail.optionId,
            comment = detail.comment,
            menuListDetail = detailMenuProduct.detail,
            isDefault = isDefault,
            isMainItem = true
        )

        detail.comboDetail?.forEach {
            setOrderSelectionItem(detailMenuProduct, it, orderItem)
        }

        return orderItem
    }

    /**
     * Sets up the list with a vertical layout and a light background, then loads the history at
     * once.
     */
    override fun initView(view: View) {
        super.initView(view)
        imageReload
        textReload
        imageEmpty
        textEmpty

        recyclerView?.apply {
            adapter = this@OrderHistoryFragment.adapter
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            setBackgroundColor(Color.parseColor("#EFEEF3"))
            findViewHolderForAdapterPosition(0)
        }

        historyAPI()
    }

    override fun initEvent() {
    }

    /**
     * Loads the member's order history without setting a request. An empty list is handled like a
     * null response and shows the empty state.
     */
    private fun historyAPI() {
        ApiCaller(OrderHistory())
            .dispatch(object : ApiCaller.Callback<OrderHistory.Response> {
                override fun isSuccessful(response: OrderHistory.Response) {
                    if (response.data.isEmpty()) {
                        isNull()
                        return
                    }
                    recyclerView?.visibility = View.VISIBLE
                    adapter.orders = response.data
                }

                // Failures are shown the same way as network errors.
                override fun isFail(response: BaseApi.ApiResponse) {
                    isNetworkError()
                }

                override fun isNull() {
                    recyclerView?.visibility = View.GONE
                    emptyLayout?.visibility = View.VISIBLE
                }

                // Both the list and the empty layout are hidden; the reload views handled in
                // onClick retry the request.
                override fun isNetworkError() {
                    recyclerView?.visibility = View.GONE
                    emptyLayout?.visibility = View.GONE
                }
            })
            .work(requireContext())
    }
}
