/*
 * Shows the shopping cart for the pending order held in StaticData.orderData and lets the user
 * change quantities, delete or edit rows, and choose payment and invoice options before
 * submitting. Checkout runs in stages: callOrderCreate registers the order and opens the order
 * dialog. Its confirm click sends credit card and pay-at-store orders straight to
 * callOrderConfirm, while wallet payments first obtain a prime through a payment-helper callback
 * that then calls callOrderConfirm. Wallet and LINE Pay results return through
 * onActivityResultListener, which MainActivity forwards only while it is installed there. After
 * every cart change, updatePriceWithEvent recomputes coupons, events and totals, and
 * updateBottomView decides whether the checkout bar accepts taps.
 */
package com.lanrivio.memberapp.features.order

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.util.Linkify
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.TransactionInfo
import com.google.android.gms.wallet.WalletConstants
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.CardList
import com.lanrivio.memberapp.api.GetPrimeLog
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.api.OrderCancel
import com.lanrivio.memberapp.api.OrderCheck
import com.lanrivio.memberapp.api.OrderConfirm
import com.lanrivio.memberapp.api.OrderConfirmProcessType
import com.lanrivio.memberapp.api.OrderCreate
import com.lanrivio.memberapp.api.OrderEvent
import com.lanrivio.memberapp.api.OrderHistory
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.LoadingDialog
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.data.OrderCoupon
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.OrderSelectionItem
import com.lanrivio.memberapp.data.OrderTimeInfo
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.data.convertToOrderCreateRequest
import com.lanrivio.memberapp.features.common.FoodLockerDialogActivity
import com.lanrivio.memberapp.features.creditcard.CreditCardAddDialog
import com.lanrivio.memberapp.features.creditcard.CreditCardDialog
import com.lanrivio.memberapp.features.creditcard.CreditCardSecureFragment
import com.lanrivio.memberapp.features.creditcard.InvoiceGenerateDialog
import com.lanrivio.memberapp.features.creditcard.LinePayResultAcitivty
import com.lanrivio.memberapp.features.creditcard.PaymentDialog
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import com.lanrivio.memberapp.util.ReviewStatus
import com.lanrivio.memberapp.util.ReviewUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import tech.cherri.tpdirect.api.TPDSetup
import tech.cherri.tpdirect.callback.TPDGetPrimeFailureCallback
import tech.cherri.tpdirect.callback.TPDGooglePayGetPrimeSuccessCallback
import tech.cherri.tpdirect.callback.TPDLinePayGetPrimeSuccessCallback
import tech.cherri.tpdirect.callback.TPDSamsungPayGetPrimeSuccessCallback
import kotlin.math.abs

/**
 * Cart data is not owned here: rows, quantities, coupons and payment choices all live in
 * StaticData.orderData. This fragment keeps only view bindings, dialogs, server limits and the
 * guards that stop a step from running twice.
 */
class CartFragment : HeaderBaseFragment(R.layout.fragment_cart) {

    /**
     * KEY_IS_FROM_HISTORY is the argument key read by isFromHistory; when true, back navigation
     * asks for confirmation and a closed store ends the flow early.
     */
    companion object {
        const val KEY_IS_FROM_HISTORY = "key_is_from_history"
        const val COUPON_RESULT_CODE = 135
    }

    private val bindGCheckout by bindView<View>(R.id.gCheckout)
    private val bindLayoutCoupon by bindView<View>(R.id.layout_coupon)
    private val bindGSelectPayment by bindView<View>(R.id.gSelectPayment)
    private val bindTvOrderStore by bindView<TextView>(R.id.tvOrderStore, false)
    private val bindTvSelectPaymentType by bindView<TextView>(R.id.tvSelectPaymentType, false)
    private val bindTvPaymentType by bindView<TextView>(R.id.tvPaymentType, false)
    private val bindLayoutInvoice by bindView<LinearLayout>(R.id.layout_invoice, false)
    private val bindGSelectInvoice by bindView<View>(R.id.gSelectInvoice)
    private val bindTvSelectInvoiceType by bindView<TextView>(R.id.tvSelectInvoiceType, false)
    private val bindTvPhoneVehicle by bindView<TextView>(R.id.tvPhoneVehicle, false)
    private val bindGBottomBar by bindView<View>(R.id.gBottomBar, false)
    private val bindSubTotal by bindView<TextView>(R.id.subtotal)
    private val bindLayoutDiscount by bindView<LinearLayout>(R.id.discount_layout)
    private val bindDiscount by bindView<TextView>(R.id.discount)
    private val bindAmount by bindView<TextView>(R.id.amount)
    private val bindCouponCount by bindView<TextView>(R.id.coupon_count, false)
    private val bindCouponUsed by bindView<TextView>(R.id.coupon_used, false)
    private val bindTvUniCode by bindView<TextView>(R.id.tvUniCode, false)

    override val initTitleName = ""
    override val initShowBack = true
    /**
     * Holds the dialog from showOrderDialog that follows a successful create. The checkout click
     * refuses to create another order while it is showing, and most payment outcomes dismiss it.
     */
    var orderDialog: Dialog? = null
    private var orderSuccessfulDialog: Dialog? = null
    /**
     * Created in onCreate, shown when the order dialog is confirmed, and dismissed by every
     * success, failure and cancel path of the payment flow.
     */
    private var payLoadingDialog: LoadingDialog? = null
    /**
     * The one row whose swipe menu is currently open, so opening another row can close it first;
     * null when every row is closed.
     */
    private var openSwipe: SwipeRevealLayout? = null
    /**
     * One flag per cart row, in row order, true when that row's required choices are all picked.
     * updateBottomView keeps checkout disabled while any entry is false, so the list must be
     * rebuilt whenever rows are rebuilt or removed.
     */
    private var checkCustomMenu = mutableListOf<Boolean>()

    private val bindAddGoodsRecycler by bindView<RecyclerView>(R.id.add_goods)
    /**
     * Uses context!!, so the adapter must first be read while the fragment is attached; initView
     * is its first reader.
     */
    private val adapter by lazy { OrderAddGoodsAdapter(context!!, itemClick) }
    private var cardList: List<CardList.Data> = listOf()
    private val bindOrderCart by bindView<LinearLayout>(R.id.order_cart)
    private val bindGiftText by bindView<TextView>(R.id.giftText)
    private var orderEvent: OrderEvent.Event? = null

    private var foodLocker: OrderEvent.Data? = null
    /**
     * Fallback limits used until callOrderEvent loads the store's values. maxPrice caps totalPrice
     * plus discountPrice at create time; maxPayAtStorePrice decides whether pay-at-store stays
     * selectable.
     */
    private var maxPrice = 2000
    private var maxPayAtStorePrice = 500

    /**
     * Records which child screen or dialog the user left for, so onHiddenChanged knows what to
     * refresh when the cart is shown again.
     */
    private var actionMode = ActionMode.NON
    /**
     * Read lazily from the arguments; a missing bundle or key gives false.
     */
    private val isFromHistory by lazy { arguments?.getBoolean(KEY_IS_FROM_HISTORY, false) == true }

    /**
     * IS_ADD_ITEM and IS_MODIFY_ITEM make onHiddenChanged rebuild rows and prices and then reset
     * to NON. IS_ADD_CREDIT_CARD makes it check the card result. IS_SELECT_CREDIT_CARD needs no
     * refresh on return.
     */
    enum class ActionMode {
        NON,
        IS_ADD_CREDIT_CARD,
        IS_SELECT_CREDIT_CARD,
        IS_MODIFY_ITEM,
        IS_ADD_ITEM
    }

    /**
     * Starts as 無, but initView always replaces it with the mobile-carrier or paper type based on
     * the saved phone_vehicle preference. Its value field is what the create request sends.
     */
    private var invoiceType: InvoiceGenerateDialog.InvoiceType = InvoiceGenerateDialog.InvoiceType.無
    /**
     * A copy of the order number kept only while the success dialog is open, because
     * StaticData.clearOrder wipes the shared one; the take-meal button sends it to
     * FoodLockerDialogActivity.
     */
    private var orderNumber = ""
    /**
     * The last value entered for a paper invoice. It pre-fills InvoiceGenerateDialog and is
     * mirrored into orderData.companyId.
     */
    private var paperInvoice: String = ""

    /**
     * Tapping a suggested add-on looks up its product in the menu by code and type. If found, it
     * opens OrderItemFragment with a fresh OrderItem; without menu data, or when the lookup
     * returns -1, the tap does nothing.
     */
    val itemClick = object : OrderAddGoodsAdapter.ItemClick {
        override fun onClick(itemInfo: MenuList.PlusItem) {
            val menuData = StaticData.menuData ?: return
            val index = menuData.findProductIndex(itemInfo.code, itemInfo.type)
            if (index > -1) {
                actionMode = ActionMode.IS_ADD_ITEM
                val product = menuData.product[index]
                val item = OrderItem(
                    index = index,
                    name = product.name,
                    code = product.code,
                    type = product.type,
                    menuListDetail = product.detail,
                    price = product.price
                )
                // The new item goes to the editor through StaticData.workOrderItem, and only the
                // menu index goes through CartItemIndexBundleLambda. Setting IS_ADD_ITEM first
                // makes the cart rebuild its rows when it becomes visible again.
                StaticData.workOrderItem = item
                OrderFragment.of(this@CartFragment)?.add(OrderItemFragment::class, CartItemIndexBundleLambda(index))
            }
        }
    }

    /**
     * Set to the order number when the confirm call hits a network error, so checkNetworkOrder
     * knows which order to look up. Every outcome of that lookup clears it.
     */
    private var networkErrorOrderId: String? = null

    /**
     * Blocks a second create request while one is in flight. It is set just before
     * callOrderCreate, and every exit of callOrderCreate resets it: validation failure, success,
     * API failure, network error, null response, or not attached.
     */
    private var isOrderCreateClick = false

    /**
     * The card fields last typed into CreditCardAddDialog. Reopening the dialog after a failed or
     * unfinished add pre-fills them; addCardSuccessful clears all four once a card is stored.
     */
    private var recordCreditCardNum = ""
    private var recordCreditCardMonth = ""
    private var recordCreditCardYear = ""
    private var recordCreditCardCCV = ""

    /**
     * MainActivity calls this only while prepareGooglePay or prepareLinePay has installed it.
     * Codes 514 and 771 match the codes passed to requestPayment and startActivityForResult in
     * this class. Each branch uninstalls the listener when done, so one result is handled at most
     * once; other request codes are ignored and leave it installed.
     */
    private val onActivityResultListener: (Int, Int, Intent?) -> Unit = { requestCode, resultCode, data ->
        when (requestCode) {
            514 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (data != null) {
                            // The wallet's PaymentData is exchanged for a prime. Success continues
                            // in googlePayGetPrimeSuccessCallback, failure in
                            // tappayTPDTokenFailureCallback. A RESULT_OK with null data does
                            // nothing further here.
                            val paymentData = PaymentData.getFromIntent(data)
                            app.payHelper.googlePay?.getPrime(
                                paymentData,
                                googlePayGetPrimeSuccessCallback,
                                tappayTPDTokenFailureCallback
                            )
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        orderDialog?.dismiss()
                        showOrderCancelledDialog()
                        Log.d(TAG, "Google Pay: Cancel by user")
                    }
                    else -> {
                        showOrderFailureDialog()
                    }
                }

                mainActivity?.onActivityResultListener = null
            }
            771 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.let {
                            // This local shadows the orderNumber field. The value goes into
                            // orderData, where checkLinePayIsSuccess reads it next; a missing
                            // extra becomes an empty string.
                            val orderNumber = it.getStringExtra("orderNumber")
                            StaticData.orderData.orderNumber = orderNumber ?: ""
                        }
                        checkLinePayIsSuccess()
                    }
                    Activity.RESULT_CANCELED -> {
                        orderDialog?.dismiss()
                        showOrderCancelledDialog()
                        Log.d(TAG, "Line Pay: Cancel by user")
                    }
                    // RESULT_FAIL comes from LinePayResultAcitivty. Result codes matched by none
                    // of these branches show nothing, but the listener is still removed below.
                    LinePayResultAcitivty.RESULT_FAIL -> {
                        orderDialog?.dismiss()
                        showOrderFailureDialog()
                    }
                }

                mainActivity?.onActivityResultListener = null
            }
        }
    }
    /**
     * Each wallet success callback stores the prime before calling callOrderConfirm, which rejects
     * GooglePay, SamsungPay and LinePay orders whose prime is empty.
     */
    private val linePayGetPrimeSuccessCallback = TPDLinePayGetPrimeSuccessCallback { prime ->
        Log.d(TAG, "pay: prime received")
        StaticData.orderData.prime = prime
        callOrderConfirm()
    }
    private val samsungPayGetPrimeSuccessCallback = TPDSamsungPayGetPrimeSuccessCallback { prime, tpdCardInfo, merchantReferenceInfo, tpdCard ->
        Log.d(TAG, "pay: prime received, tpdCardInfo: $tpdCardInfo")
        StaticData.orderData.prime = prime
        callOrderConfirm()
    }
    private val googlePayGetPrimeSuccessCallback = TPDGooglePayGetPrimeSuccessCallback { prime, cardInfo, merchantReferenceInfo ->
        Log.d(TAG, "pay: prime received, tpdCardInfo: $cardInfo")
        StaticData.orderData.prime = prime
        callOrderConfirm()
    }
    /**
     * The one failure callback shared by all three wallet prime requests; it closes the loading
     * dialog and shows the generic order error.
     */
    private val tappayTPDTokenFailureCallback = TPDGetPrimeFailureCallback { status, msg ->

        Log.d(TAG, "pay: $status, $msg")
        payLoadingDialog?.dismiss()
        orderError()
    }

    /**
     * Step order matters here. The adapter is attached before its data is set. generateAllFoodView
     * fills checkCustomMenu before updateBottomView reads it. The first price pass runs before
     * callOrderEvent's asynchronous response arrives, so orderEvent may still be null at that
     * point.
     */
    override fun initView(view: View) {
        super.initView(view)
        // Reading each property here makes its bindView delegate resolve during initView, not at
        // first use.
        bindGCheckout
        bindGSelectPayment
        bindGSelectInvoice
        bindTvUniCode
        bindLayoutCoupon

        // Guards requireContext, which throws when the fragment is not attached.
        if (isAdded) {
            bindAddGoodsRecycler?.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        }
        bindAddGoodsRecycler?.adapter = adapter
        adapter.data = StaticData.menuData?.plusItem ?: listOf()
        generateAllFoodView()
        updateStoreAndMakeTime()
        callOrderEvent()
        updateBottomView()
        updatePriceWithEvent(orderEvent)
        // StaticData.isProductExist is false when the loaded order held a delisted product. It is
        // set back to true before the notice is shown, so the notice appears once.
        if (!StaticData.isProductExist) {
            StaticData.isProductExist = true
            showNetworkErrorDialog("", "該訂單中包含下架品項，您可以試試看其他一樣美味選擇")
        }
        // A saved phone carrier value preselects the mobile-carrier invoice, shows the value and
        // uses the smaller 12sp label. With nothing saved, it falls back to a paper invoice, hides
        // the value and uses 15sp.
        val phone_vehicle = app.loginManager.getPrefsString("phone_vehicle")
        if (phone_vehicle.length > 0) {
            invoiceType = InvoiceGenerateDialog.InvoiceType.手機載具
            bindTvPhoneVehicle?.visibility = View.VISIBLE
            bindTvPhoneVehicle?.text = phone_vehicle
            bindTvSelectInvoiceType?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
        } else {
            invoiceType = InvoiceGenerateDialog.InvoiceType.紙本發票
            bindTvPhoneVehicle?.visibility = View.GONE
            bindTvSelectInvoiceType?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
        }
        bindTvSelectInvoiceType?.text = invoiceType.name
    }

    override fun initEvent() {

    }

    /**
     * Builds the store line as city, district and name, followed by the preparation-time label on
     * a second line. A missing store or make time leaves that part empty. It runs again after
     * callOrderEvent fills orderTimeInfo.
     */
    private fun updateStoreAndMakeTime() {
        val makeTime = StaticData.orderTimeInfo?.makeTime?.toString() ?: ""
        val storeName = StaticData.orderStore?.let {
            "${it.city}${it.district}${it.name}"
        } ?: ""

        bindTvOrderStore?.text = "$storeName\n餐點製作時間：約需${makeTime}"
    }

    /**
     * Rebuilds every row from orderData.orderItem in list order, and clears checkCustomMenu first
     * so entry i matches row i. An empty cart gives the empty range 1..0 and no rows.
     */
    private fun generateAllFoodView() {
        Log.d(TAG, "cart orderdata = " + StaticData.orderData)
        bindOrderCart?.removeAllViews()
        checkCustomMenu.clear()
        for (i in 1..StaticData.orderData.orderItem.size) {
            val childView =
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_cart_order, bindOrderCart, false)
            setFoodView(childView, StaticData.orderData.orderItem[i - 1]) {
                updatePriceWithEvent(orderEvent)
            }
            bindOrderCart?.addView(childView)
        }
    }

    /**
     * The loading dialog is created here so every later payment step can show or dismiss the same
     * instance.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        payLoadingDialog = LoadingDialog.create(requireContext())
    }

    /**
     * Binds one cart row to its OrderItem and wires its buttons. update is called after every
     * quantity or deletion change so totals and coupons are recomputed.
     */
    private fun setFoodView(child: View, food: OrderItem, update: () -> Unit) {
        val layout = child.findViewById<SwipeRevealLayout>(R.id.swipe_layout)
        val delete = child.findViewById<TextView>(R.id.delete)
        val minus = child.findViewById<ImageButton>(R.id.minus)
        val add = child.findViewById<ImageButton>(R.id.add)
        val quantity = child.findViewById<TextView>(R.id.quantity)
        val name = child.findViewById<TextView>(R.id.name)
        val addItems = child.findViewById<TextView>(R.id.add_items)
        val memo = child.findViewById<TextView>(R.id.memo)
        val price = child.findViewById<TextView>(R.id.price)
        val layoutProduct = child.findViewById<LinearLayout>(R.id.layout_product)
        val layoutTicketUse = child.findViewById<LinearLayout>(R.id.layout_ticket_use)
        val textCustomRequired= child.findViewById<TextView>(R.id.textCustomRequired)
        // The check runs once at bind time. Its result is appended to checkCustomMenu in row order
        // and captured by the delete handler below.
        val isCheck = checkCustomMenu(food)
        if (isCheck){//符合告訴他需要打勾order
            textCustomRequired.visibility=View.GONE
            checkCustomMenu.add(true)
        }else{//不是告訴他需要點order
            textCustomRequired.visibility=View.VISIBLE
            checkCustomMenu.add(false)
        }

        child.tag = food
        name.text = food.name
        memo.text = food.comment
        quantity.text = food.quantity.toString()
        var addItemText = ""
        // A positive couponId marks a row created by a coupon. Such rows show the ticket badge,
        // cannot change quantity and never adjust orderQuantity.
        val isFixed = food.couponId > 0

        if (isFixed) {
            layoutTicketUse.visibility = View.VISIBLE
            add.isEnabled = false
            minus.isEnabled = false
        } else {
            layoutTicketUse.visibility = View.GONE
            add.isEnabled = true
            minus.isEnabled = true
        }

        // Lists non-default selections one per line, each with a signed price. For example,
        // addPrice -10 gives "(-$10)", 15 gives "(+$15)" and 0 gives "(+$0)"; itemFlag 3
        // selections show the name only.
        for (item in food.orderSelectionItem) {
            if (item.isDefaultItem) continue

            if (addItemText != "") {
                addItemText += "\n"
            }

            val signText = if (item.addPrice < 0) "-" else "+"
            val priceText = if (item.itemFlag == 3) "" else "(${signText}$${abs(item.addPrice)})"
            addItemText += "${item.name}$priceText"
        }

        var pkg = ""
        // Each package item becomes one line: its name, then "-name" for every selection, then
        // "(+$total)" only when its total price is positive. A non-empty comment follows on its
        // own line. For example, "Set" with selections "Tea" and "Large" and a total of 20 gives
        // "Set-Tea-Large(+$20)". comment must not be null here.
        for (item in food.packageItem) {
            if (pkg != "") pkg += "\n"
            var pkItem = ""
            item.orderSelectionItem.forEach {
                pkItem += "-${it.name}"
            }
            val pkprice = if (item.getTotalPrice() <= 0) {
                ""
            } else {
                "(+$${item.getTotalPrice()})"
            }
            pkg += item.name + pkItem + pkprice
            if (item.comment!!.isNotEmpty()){
                pkg=if(pkg.isEmpty()){
                    item.comment!!
                }else{
                    pkg +"\n"+item.comment
                }
                }
        }

        // Package lines come first, then the add-on lines. A newline separates them only when both
        // parts are non-empty.
        addItemText = pkg + (if (pkg.isEmpty()){""} else{
            if(addItemText.isEmpty()){""}else{"\n"}
        }) + addItemText
            addItems.text = addItemText
        addItems.visibility = if (addItems.text.toString().isEmpty()) View.GONE else View.VISIBLE
        if (food.comment == "") memo.visibility = View.GONE

        // The running per-product count in orderQuantity, matched by type and code, that limits
        // how many of one product the cart holds.
        val productQuantity = StaticData.orderData.orderQuantity.find {
            it.type == food.type && it.code == food.code
        }

        // Coupon rows get null here, so their deletion and their disabled buttons never touch the
        // shared product count.
        val adjustableQuantity = if (isFixed) null else productQuantity

        // Deleting subtracts this row's whole quantity from the product count and drops that entry
        // when it reaches zero. The item and its view are then removed. For a coupon row, every
        // other item and view with the same couponId goes too, so one ticket never leaves partial
        // rows behind.
        delete.setOnClickListener {
            bindOrderCart?.apply {
                adjustableQuantity?.apply {
                    this.quantity -= food.quantity
                    if (this.quantity == 0) {
                        StaticData.orderData.orderQuantity.remove(this)
                    }
                }

                StaticData.orderData.orderItem.remove(food)
                removeView(child)

                if (isFixed) {
                    StaticData.orderData.orderItem.removeAll {
                        it.couponId == food.couponId
                    }

                    // Matching views are collected first and removed afterwards, because removing
                    // children while walking them by index would shift later children and skip
                    // some.
                    val childViews = mutableListOf<View>()
                    for (i in 0 until childCount) {
                        val childView = getChildAt(i)
                        val item = childView.tag as? OrderItem ?: continue
                        if (item.couponId == food.couponId) {
                            childViews += childView
                        }
                    }

                    childViews.forEach { removeView(it) }
                    childViews.clear()
                }

                // The rows left decide whether checkout opens, so a deleted incomplete row no
                // longer holds it.
                checkCustomMenu = StaticData.orderData.orderItem.map { checkCustomMenu(it) }.toMutableList()
                update()

                // The bottom bar is refreshed only when the cart has emptied or the removed row
                // was the one blocking checkout; other deletions cannot change its state.
                if (StaticData.orderData.orderItem.isEmpty() || !isCheck) {
                    updateBottomView()
                }
            }
        }

        // At quantity 1 the minus button opens the swipe menu to offer delete instead of going to
        // zero, so a row's quantity stays at least 1 through this button.
        minus.setOnClickListener {
            if (food.quantity - 1 == 0) {
                layout.open(true)
                return@setOnClickListener
            }
            food.quantity -= 1
            adjustableQuantity?.apply {
                this.quantity -= 1
            }
            quantity.text = food.quantity.toString()
            price.text = "$ ${food.getTotalPrice()}"
            update()
        }
        // When the row's menu is open, the first tap only closes it. The quantity stops at 99, and
        // the product count moves with the row for non-coupon rows.
        add.setOnClickListener {
            if (layout.isOpened) {
                layout.close(true)
                return@setOnClickListener
            }

            if (food.quantity == 99) return@setOnClickListener
            food.quantity += 1
            adjustableQuantity?.apply {
                this.quantity += 1
            }
            quantity.text = food.quantity.toString()
            price.text = "$ ${food.getTotalPrice()}"
            update()
        }

        // Keeps at most one row open: opening a different row closes the remembered one, and
        // closing the remembered row forgets it.
        layout.setSwipeListener(object : SwipeRevealLayout.SwipeListener {
            override fun onClosed(view: SwipeRevealLayout?) {
                if (view == openSwipe) {
                    openSwipe = null
                }
            }

            override fun onOpened(view: SwipeRevealLayout?) {
                if (view != null) {
                    if (view != openSwipe) {
                        openSwipe?.close(true)
                    }
                }
                openSwipe = view
            }

            override fun onSlide(view: SwipeRevealLayout?, slideOffset: Float) {

            }
        })

        // Editing works on a clone stored in StaticData.workOrderItem, so the cart row changes
        // only if the editor writes it back at key_is_modify_index. A row that is no longer in the
        // list, with index -1, opens nothing.
        layoutProduct.setOnClickListener {
            actionMode = ActionMode.IS_MODIFY_ITEM
            val index = StaticData.orderData.orderItem.indexOf(food)
            if (index == -1) return@setOnClickListener
            val item = StaticData.orderData.orderItem[index].clone()
            StaticData.workOrderItem = item

            OrderFragment.of(this)?.add(OrderItemFragment::class) { bundle ->
                bundle.putInt("key_index_in_product", StaticData.menuData?.findProductIndex(food.code, food.type) ?: -1)
                if (food.couponId > 0) {
                    val ticket = StaticData.couponData?.items?.find { it.ticketId == food.couponId }
                    if (ticket != null) {
                        bundle.putInt("type", OrderItemFragment.ACTION_COUPON)
                        bundle.putInt("key_ticket_id", ticket.ticketId)
                        bundle.putString("key_main_title", ticket.text)
                        bundle.putString("key_sec_title", "${ticket.expiredEndAt}")
                    }
                }
                bundle.putInt("key_is_modify_index", index)
            }
        }

        // The row's price is set and update is called at bind time. Rebuilding the whole cart
        // therefore runs updatePriceWithEvent once per row.
        price.text = "$ ${food.getTotalPrice()}"
        update()
    }

    /**
     * An order reopened from history asks MainActivity to confirm leaving before normal back
     * handling; otherwise back goes straight through.
     */
    override fun onBackClick() {
        Log.d(TAG, "isfrom history = " + isFromHistory)
        if (isFromHistory) {
            MainActivity.of(this)
                ?.showExitOrderDialog {
                    super.onBackClick()
                }
        } else {
            super.onBackClick()
        }
    }

    /**
     * Handles clicks for the cart views and for the order, success and invoice dialogs, since
     * those dialogs register this fragment as their listener.
     */
    override fun onClick(v: View?) {
        super.onClick(v)

        when (v?.id) {
            R.id.gCheckout -> {

                // When checkClickAtSameTime returns true, the click is dropped before any guard or
                // request.
                if (checkClickAtSameTime()) {
                    return
                }
                Log.d("create/", "click...")

                // Two more guards stop a second create: an order dialog already open, or a create
                // request still pending.
                if (orderDialog?.isShowing == true) {
                    return
                }

                if (isOrderCreateClick) {
                    return
                }

                isOrderCreateClick = true
                callOrderCreate()
            }
            // Confirming the order dialog shows the loading dialog and then dispatches by payment
            // type. Each wallet prepare method returns false when its helper object is absent, in
            // which case the loading dialog is closed again.
            R.id.tvConfirm -> {
                if (checkClickAtSameTime()) {
                    return
                }

                if (!isAdded) {
                    return
                }

                if (payLoadingDialog?.isShowing() == false) {
                    payLoadingDialog?.show()
                }
                orderDialog?.dismiss()

                // The amount given to the wallets is the server total saved from the create
                // response, not the locally computed totalPrice.
                val price = StaticData.orderData.orderRawTotal
                val paymentType = StaticData.orderData.paymentType

                when(paymentType){
                    PaymentDialog.PaymentType.CreditCard,
                    PaymentDialog.PaymentType.PayAtStore -> { callOrderConfirm() }
                    PaymentDialog.PaymentType.LinePay -> { // LINE_PAY
                        val isLinePayValid = prepareLinePay()
                        if (!isLinePayValid) {
                            payLoadingDialog?.dismiss()
                        }
                    }
                    PaymentDialog.PaymentType.GooglePay -> { // GOOGLE_PAY
                        val isGooglePayValid = prepareGooglePay(price)
                        if (!isGooglePayValid) {
                            payLoadingDialog?.dismiss()
                        }
                    }
                    PaymentDialog.PaymentType.SamsungPay -> { // SAMSUNG_PAY
                        val isSamsungPayValid = prepareSamsungPay(price)
                        if (!isSamsungPayValid) {
                            payLoadingDialog?.dismiss()
                        }
                    }

                    else -> {
                        payLoadingDialog?.dismiss()
                    }

                }
            }
            // Cancelling the order dialog also cancels the already created order on the server;
            // callOrderCancel skips the request when there is no order number.
            R.id.tvCancel -> {
                callOrderCancel()
                orderDialog?.dismiss()
            }
            R.id.btnCheckOrder -> {
                val main = MainActivity.of(this)
                main?.goToHistory()
                main?.setFirstOrderStatus()
            }
            // Only Simple members can open coupon selection. IS_MODIFY_ITEM makes the cart rebuild
            // rows and prices when it is shown again.
            R.id.layout_coupon -> {
                if (app.loginManager.memberType != LoginManager.MemberType.Simple) {
                    return
                }
                actionMode = ActionMode.IS_MODIFY_ITEM
                OrderFragment.of(this)?.add(
                    MemberCouponFragment().apply {
                        arguments = Bundle().apply {
                            putString("type", MemberCouponFragment.SELECTION_COUPON)
                        }
                    }
                )
            }
            R.id.btnUpgrade -> {
                MainActivity.of(this)?.goToMemberUpgrade()
                orderSuccessfulDialog?.dismiss()
            }

            // Payment selection starts by loading the saved cards, since the payment dialog needs
            // cardList.
            R.id.gSelectPayment -> {
                callCardList()
            }
            // A paper invoice stores the entered value as companyId and shows it only when
            // non-empty. A mobile carrier shows the value, saves it to the phone_vehicle
            // preference for later orders, and clears paperInvoice and companyId. Any other type
            // changes only the label.
            R.id.gSelectInvoice -> {
                if (isAdded) {
                    context?.let { context ->
                        InvoiceGenerateDialog(context, paperInvoice)
                            .setOnCompliteClickListener { invoiceType, value ->
                                this.invoiceType = invoiceType
                                bindTvSelectInvoiceType?.text = invoiceType.name
                                when (invoiceType) {
                                    InvoiceGenerateDialog.InvoiceType.紙本發票 -> {
                                        paperInvoice = value
                                        bindTvPhoneVehicle?.text = paperInvoice
                                        bindTvPhoneVehicle?.visibility = if (paperInvoice.isEmpty()) View.GONE else View.VISIBLE
                                        StaticData.orderData.companyId = value
                                        bindTvSelectInvoiceType?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15F)
                                    }
                                    InvoiceGenerateDialog.InvoiceType.手機載具 -> {
                                        bindTvPhoneVehicle?.visibility = View.VISIBLE
                                        bindTvPhoneVehicle?.text = value
                                        paperInvoice = ""
                                        StaticData.orderData.companyId = ""
                                        app.loginManager.putPrefsString("phone_vehicle", value)
                                        bindTvSelectInvoiceType?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F)
                                    }
                                    else -> {
                                        //do nothing
                                    }
                                }
                            }.show()
                    }
                }
            }
            // orderNumber is non-empty only while the success dialog is open, and this button is
            // part of that dialog.
            R.id.btn_take_meal -> {
                val intent = Intent()
                intent.setClass(requireContext(), FoodLockerDialogActivity::class.java)
                val bundle = Bundle()
                bundle.putString("order_number", orderNumber)
                intent.putExtras(bundle)
                startActivity(intent)
            }

        }
    }

    /**
     * Dismissing the dialogs here keeps them from outliving the view they were built on.
     */
    override fun onDestroyView() {
        payLoadingDialog?.dismiss()
        orderDialog?.dismiss()
        orderSuccessfulDialog?.dismiss()
        super.onDestroyView()
    }

    /**
     * Gives the current local time as a 14-digit string in the yyyyMMddHHmmss pattern;
     * callOrderCreate passes it to the create request.
     */
    private fun getNowTime(): String {
        val pattern = "yyyyMMddHHmmss"
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return simpleDateFormat.format(Date())
    }

    /**
     * Clears only the coupon labels; the coupons themselves stay in orderData.
     */
    private fun clearCoupon() {
        bindCouponCount?.text = ""
        bindCouponUsed?.text = ""
    }

    /**
     * Recomputes coupon validity and totals and then redraws the price area. Coupons are dropped
     * when thresholds fail, pay-at-store is reset when over its limit, the event is applied by
     * eventActivity, and finally the totals are shown.
     */
    private fun updatePriceWithEvent(event: OrderEvent.Event?) {
        Log.d(
            TAG,
            "event = $event \n totalPriceWithoutDiscount = ${StaticData.orderData.canUseCouponPrice}"
        )

        // 滿額折數量不夠或是沒有券, 清除目前主要券和所有券
        if (StaticData.orderData.totalAmount <
            StaticData.orderData.totalCouponCertainAmount
        ) {
            // Coupons go all at once from orderData, and their labels are cleared as well.
            StaticData.orderData.clearCoupon()

            bindCouponCount?.visibility = View.INVISIBLE

            clearCoupon()
        }

        // 選商店取餐券支付
        val paymentType = StaticData.orderData.paymentType
        // Pay-at-store is deselected once the pre-discount total passes the store limit. For
        // example, with a limit of 500, totalPrice 480 and discountPrice 40 give 520, so the type
        // returns to Non and checkout is disabled.
        if (maxPayAtStorePrice < StaticData.orderData.discountPrice + StaticData.orderData.totalPrice && paymentType == PaymentDialog.PaymentType.PayAtStore) {
            StaticData.orderData.paymentType = PaymentDialog.PaymentType.Non
            updateBottomView()
        }

        // Each used ticket id is resolved against couponData; ids not found are skipped. useAmouse
        // is summed separately for ticketType 1 without combo, ticketType 1 with combo, and
        // ticketType 2 without combo. The bases are package items (type 2), main type 1 items, set
        // menus (type 3) and simple items.
        val couponItemId = StaticData.orderData.couponUsedList

        if (couponItemId.isNotEmpty()) {
            val couponInfo = couponItemId.mapNotNull { itemId ->
                StaticData.couponData?.items?.find { itemId == it.ticketId }
            }

            val fixedDiscountID = couponInfo.filter { it.ticketType == 1 && !it.comboDiscount }
            var fixedDiscount = 0
            fixedDiscountID.forEach { discount -> fixedDiscount += discount.useAmouse }

            val normalDiscountID = couponInfo.filter { it.ticketType == 1 }
            val normalDiscount = normalDiscountID.map { item -> item.discount }

            val freeDiscountID = couponInfo.filter { it.ticketType == 2 && !it.comboDiscount }
            var freeDiscountItem = 0
            freeDiscountID.forEach { discount -> freeDiscountItem += discount.useAmouse }

            val comboTicketDiscount = couponInfo.filter { it.ticketType == 1 && it.comboDiscount }
            var comboTicketDiscountItem = 0
            comboTicketDiscount.forEach { discount ->
                comboTicketDiscountItem += discount.useAmouse
            }

            val packageItem =
                StaticData.orderData.orderItem.filter { it.type == 2 }
            val packageItemPrice = packageItem.sumOf { it.getTotalPrice() }

            val allSimpleItem = StaticData.orderData.orderItem.filter {
                (it.type == 3 && it.packageItem.isEmpty()) || (it.type != 3 && !it.isDefault)
            }
            val allSimpleItemPrice = allSimpleItem.sumOf { it.getTotalPrice() }

            val mainFoodItemPrice = StaticData.orderData.orderItem.filter {
                it.type == 1 && it.isMainItem
            }
            val mainFoodItemTotalPrice = mainFoodItemPrice.sumOf { it.getTotalPrice() }

            val packageMenu = StaticData.orderData.orderItem.filter { it.type == 3 }
            val packageMenuPrice = packageMenu.sumOf { it.getTotalPrice() }

            // Every coupon is rechecked against its base. For example, non-combo ticketType 1
            // coupons summing 500 fail when package plus main items total 450. Any single failure
            // clears all coupons in orderData, not just that one.
            for (i in couponInfo.indices) {
                // 滿500折100  - 滿500折100組合套餐
                if ((packageItem.isNotEmpty() || mainFoodItemPrice.isNotEmpty()) && couponInfo[i].ticketType == 1 && !couponInfo[i].comboDiscount && (packageItemPrice + mainFoodItemTotalPrice) < fixedDiscount) {
                    clearCoupon()
                    StaticData.orderData.clearCoupon()
                }
                // 滿500折100組合套餐
                else if (packageMenu.isNotEmpty() && couponInfo[i].ticketType == 1 && couponInfo[i].comboDiscount && (packageMenu.isNotEmpty() || couponInfo[i].comboDiscount) && (packageMenuPrice + mainFoodItemTotalPrice+packageItemPrice) < comboTicketDiscountItem) {
                    clearCoupon()
                    StaticData.orderData.clearCoupon()
                }
                // 折自由選
                else if (packageItem.isNotEmpty() && couponInfo[i].ticketType == 2 && allSimpleItemPrice < freeDiscountItem) {
                    clearCoupon()
                    StaticData.orderData.clearCoupon()
                }
            }

            // Gift text shows when the order has a gift and an event exists, or has coupons
            // without an event flag and an event exists; coupon labels stay visible in every other
            // case.
            if (StaticData.orderData.hasGift && event != null) {
                bindGiftText?.visibility = View.VISIBLE
                bindCouponUsed?.visibility = View.GONE
            } else if ((StaticData.orderData.coupon.isNotEmpty() && !StaticData.orderData.hasEvent) && event != null) {
                bindGiftText?.visibility = View.VISIBLE
                bindCouponUsed?.visibility = View.VISIBLE
            } else {
                bindCouponUsed?.visibility = View.VISIBLE
            }

        } else {
            bindCouponUsed?.visibility = View.VISIBLE
        }

        // Totals are read after the event is applied. Subtotal is amount plus discount: discount
        // 50 and amount 450 show "-$ 50", "$ 450" and "$ 500". The discount row is hidden at zero.
        eventActivity(event)

        val discount = StaticData.orderData.discountPrice
        val amount = StaticData.orderData.totalPrice
        bindLayoutDiscount?.visibility = if (discount == 0) View.GONE else View.VISIBLE
        bindDiscount?.text = "-$ $discount"
        bindAmount?.text = "$ $amount"
        bindSubTotal?.text = "$ ${amount + discount}"
    }

    /**
     * With coupons and no event flag, the gift text is hidden when the event threshold is missed
     * and the coupon count is shown. Otherwise event types 1 and 2 are compared against
     * totalPrice, and types 3 and 4 against canUseCouponPrice. A null event falls to the last
     * branch and clears every coupon.
     */
    private fun eventActivity(event: OrderEvent.Event?) {

        val hasCoupon = StaticData.orderData.coupon.isNotEmpty()

        if ((hasCoupon && !StaticData.orderData.hasEvent)) {
            // event!! cannot throw here, because a matching type check already proves event is not
            // null.
            if (((event?.type == 3) || (event?.type == 4))
                && (StaticData.orderData.canUseCouponPrice < event!!.certainAmount)
            ) {
                bindGiftText?.visibility = View.GONE
            }
            if (((event?.type == 1) || (event?.type == 2))
                && (StaticData.orderData.totalPrice < event!!.certainAmount)
            ) {
                bindGiftText?.visibility = View.GONE
            }
            bindCouponCount?.text = StaticData.orderData.coupon.size.toString()
            bindCouponCount?.visibility = View.VISIBLE
            bindCouponUsed?.text = ""
        } else {
            if ((event?.type == 1) || (event?.type == 2)) {
                if (StaticData.orderData.totalPrice >= event!!.certainAmount) {
                    bindCouponCount?.visibility = View.GONE
                    bindCouponUsed?.text = event.title
                } else {
                    clearCoupon()
                    bindGiftText?.visibility = View.GONE
                }
            } else if ((event?.type == 3) || (event?.type == 4)) {
                if (StaticData.orderData.canUseCouponPrice >= event!!.certainAmount) {
                    bindCouponCount?.visibility = View.GONE
                    bindCouponUsed?.text = event.title
                    // Meeting a type 3 or 4 threshold adds the event to orderData as an
                    // OrderCoupon with id 0, built from the event's type, certainAmount and
                    // reward.
                    StaticData.orderData.addCoupon(
                        OrderCoupon(
                            0,
                            event.type,
                            event.certainAmount,
                            event.reward,
                            true,
                            false,
                            StaticData.orderData.hasGift
                        )
                    )
                } else {
                    StaticData.orderData.clearCoupon()
                    clearCoupon()
                    bindGiftText?.visibility = View.GONE
                }
            } else {
                StaticData.orderData.clearCoupon()
                bindCouponCount?.visibility = View.INVISIBLE
                clearCoupon()
            }
        }
    }

    /**
     * Tells the user ordering has closed for today; CartOrderTimeEndDialogClick handles the
     * button, with isGoToIndex choosing its route.
     */
    private fun showOrderTimeEndDialog(isGoToIndex: Boolean) {
        MaterialDialogBuilder(requireContext())
            .setTitle("訂餐時間已截止")
            .setMessage("今日已超過最後訂餐時間，目前已無法訂餐囉！")
            .setPositiveButton("確定", CartOrderTimeEndDialogClick(isGoToIndex, this))
            .show()
    }

    /**
     * Loads the store's order limits, locker flag, current event, invoice details and make time.
     * Nothing happens without a selected store. Failures are silent, so the fallback limits and an
     * empty event stay in place.
     */
    private fun callOrderEvent() {
        val storeCode = StaticData.orderStore?.code ?: return

        ApiCaller(OrderEvent())
            .setRequest(OrderEvent.Request(storeCode))
            .dispatch(object : ApiCaller.Callback<OrderEvent.Response> {
                override fun isSuccessful(response: OrderEvent.Response) {
                    maxPrice = response.data.maxOrderAmount
                    maxPayAtStorePrice = response.data.maxStorePayOrderAmount
                    foodLocker = response.data

                    // An order reopened from history at a store whose status is 2 stops here with
                    // the closed-ordering dialog. Event, invoice and time data are then not
                    // applied.
                    if (isFromHistory && response.data.status == 2) {
                        showOrderTimeEndDialog(true)
                        return
                    }

                    // Only the first event is used. Prices are recomputed at once only when no
                    // coupon is applied; otherwise the event is picked up on the next recompute.
                    if (!response.data.event.isNullOrEmpty()) {
                        orderEvent = response.data.event.first()
                        if (StaticData.orderData.coupon.isEmpty()) {
                            updatePriceWithEvent(orderEvent)
                        }
                    }

                    bindLayoutInvoice?.visibility = if (response.data.hasInvoice) View.VISIBLE else View.GONE
                    bindTvUniCode?.text = if (response.data.hasInvoice)
                        "[本店開立紙本發票]\n商店名稱：${response.data.fullName}${response.data.uniCode}" else
                        "[本店免開統一發票]\n商店名稱：${response.data.fullName}${response.data.uniCode}"

                    // A pickup time is derived only when none exists: now plus makeTime minutes,
                    // with unpadded parts. For example, 13:55 plus 20 gives hour "14" and min
                    // "15". callOrderCreate pads the parts later.
                    if (StaticData.orderTimeInfo == null) {
                        val calendar = Calendar.getInstance()

                        calendar.add(Calendar.MINUTE, response.data.makeTime)

                        val orderTimeInfo = OrderTimeInfo(
                            sysTime = response.data.sysDate,
                            hour = calendar.get(Calendar.HOUR_OF_DAY).toString(),
                            min = calendar.get(Calendar.MINUTE).toString(),
                            makeTime = response.data.makeTime
                        )

                        StaticData.orderTimeInfo = orderTimeInfo
                        updateStoreAndMakeTime()
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                }

                override fun isNetworkError() {

                }

                override fun isNull() {

                }
            })
            .work()
    }

    /**
     * Stores the card list and then asks the payment helper which wallets are ready. The answer is
     * handled on the UI thread by CartCardListPaymentHandler, which also receives the loading
     * dialog. Without mainActivity nothing follows the card list.
     */
    private fun callCardList() {
        if (isAdded) {
            val loadingDialog = LoadingDialog.create(requireContext())
            loadingDialog.show()
            ApiCaller(CardList())
                .dispatch(object : ApiCaller.Callback<CardList.Response> {
                    override fun isSuccessful(response: CardList.Response) {
                        cardList = response.data

                        val activity = mainActivity ?: return

                        app.payHelper.initThirdPartyPay(
                            activity,
                            StaticData.samsungMerchantID,
                            StaticData.samsungServiceId,
                            StaticData.linePayScheme
                        ) { isGooglePayOk, isSamsungPayOk, isLinePayOk ->
                            activity.runOnUiThread {
                                CartCardListPaymentHandler(activity, this@CartFragment, loadingDialog)(isGooglePayOk, isSamsungPayOk, isLinePayOk)
                            }
                        }
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                        showNetworkErrorDialog("", response.message)
                        loadingDialog.dismiss()
                    }

                    override fun isNetworkError() {
                        showNetworkErrorDialog("")
                        loadingDialog.dismiss()
                    }

                    override fun isNull() {
                        showNetworkErrorDialog("")
                        loadingDialog.dismiss()
                    }
                })
                .work()
        }
    }

    /**
     * Validates store, pickup time and amount limit before creating the order. Every early return
     * clears isOrderCreateClick so checkout can be tried again.
     */
    private fun callOrderCreate() {
        val orderStore = StaticData.orderStore ?: run {
            payLoadingDialog?.dismiss()
            showNetworkErrorDialog("取餐門市", "請選擇取餐門市")
            isOrderCreateClick = false
            return
        }
        val orderTimeInfo = StaticData.orderTimeInfo ?: run {
            payLoadingDialog?.dismiss()
            showNetworkErrorDialog("取餐時間", "請選擇取餐時間")
            isOrderCreateClick = false
            return
        }
        // The limit covers the amount before discount. For example, maxPrice 2000 with totalPrice
        // 1900 and discountPrice 150 gives 2050 and blocks the order. The store phone is linkified
        // so the user can call from the dialog.
        if (StaticData.orderData.totalPrice + StaticData.orderData.discountPrice > maxPrice) {
            payLoadingDialog?.dismiss()
            val phone = SpannableString(orderStore.phone)//電話設定綁定
            Linkify.addLinks(phone, Linkify.ALL)
            val message = SpannableStringBuilder()//文字設定連接電話。

            message.append("您的訂單金額已超過系統限制， 請直接與門市聯繫訂餐， 不便之處敬請見諒。 \n")
            message.append(orderStore.name+"")
            message.append(phone)
            showNetworkErrorDialog("訂單金額過高 無法送出訂單", message)
            isOrderCreateClick = false
            return
        }

        // Builds the requested pickup time as a 14-character string: slashes are removed from
        // sysTime, hour and minute are padded to two digits and "00" seconds are appended. Hour
        // "9" and min "5" add "090500". This matches the shape of takeAt, so the two can be
        // compared as strings below.
        var sysTime = orderTimeInfo.sysTime.replace("/", "")
        sysTime += orderTimeInfo.hour.padStart(2, '0')
        sysTime += orderTimeInfo.min.padStart(2, '0')
        sysTime += "00"


        // Submission day and time, shown later in the success dialog.
        val date = Date()
        StaticData.orderData.sendDay = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(date)
        StaticData.orderData.sendTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)

        if (isAdded) {
            // The carrier value is sent only for the mobile-carrier invoice type and is read from
            // the label that shows it.
            val phoneVehicle = if (invoiceType == InvoiceGenerateDialog.InvoiceType.手機載具) bindTvPhoneVehicle?.text.toString() else ""
            ApiCaller(OrderCreate())
                .setRequest(StaticData.orderData.convertToOrderCreateRequest(getNowTime(), sysTime, invoiceType.value, phoneVehicle, orderStore.code))
                .dispatch(object : ApiCaller.Callback<OrderCreate.Response> {
                    // Stores the order number and server total, and converts takeAt into the
                    // displayed pickup day and time. The order dialog is told whether the server
                    // kept the requested time.
                    override fun isSuccessful(response: OrderCreate.Response) {
                        StaticData.orderData.orderNumber = response.data.orderNo
                        StaticData.orderData.orderRawTotal = response.data.total
                        val takeTime = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(response.data.takeAt)
                        Log.d(TAG, "預計取餐時間=$sysTime, 實際可取餐時間=${response.data.takeAt}")
                        StaticData.orderData.orderDay =
                            SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(takeTime)
                        StaticData.orderData.orderTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(takeTime)

                        showOrderDialog(StaticData.orderData.orderRawTotal, sysTime == response.data.takeAt)
                        isOrderCreateClick = false
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                        // A message containing a newline is treated as text lines, then a store
                        // name line, then a phone line. For "Busy\nShop\nPhone" the dialog shows
                        // "Busy\nShop" followed by a linkified "Phone". Any exception during
                        // parsing falls back to the raw message.
                        try {
                            var hasLink = false

                            if (response.message.indexOf("\n") > -1) hasLink = true

                            val msgSplit = response.message.split('\n')
                            var message = ""

                            if (!hasLink) {
                                showNetworkErrorDialog("", response.message)
                                payLoadingDialog?.dismiss()
                                isOrderCreateClick = false
                                return
                            }

                            val phone = msgSplit[msgSplit.size - 1]
                            val phoneName = msgSplit[msgSplit.size - 2]

                            for (i in 0 until (msgSplit.size - 2)) {
                                message = "$message${msgSplit[i]}\n"
                            }

                            message += phoneName

                            val phoneSpan = SpannableString(phone)//電話設定綁定
                            Linkify.addLinks(phoneSpan, Linkify.ALL)
                            val messages = SpannableStringBuilder()//文字設定連接電話。

                            messages.append(message)
                            messages.append(phoneSpan )

                            showNetworkErrorDialog("", messages)
                        } catch (e: Exception) {
                            showNetworkErrorDialog("",response.message)
                        }

                        payLoadingDialog?.dismiss()
                        isOrderCreateClick = false
                    }

                    // A network error or an empty response both mean no order exists yet, so the
                    // message states the card was not charged.
                    override fun isNetworkError() {
                        showNetworkErrorDialog(
                            "",
                            "非常抱歉，因網路連線異常，您的訂單無法送出。我們尚未從您的信用卡扣款。"
                        )
                        payLoadingDialog?.dismiss()
                        isOrderCreateClick = false
                    }

                    override fun isNull() {
                        showNetworkErrorDialog(
                            "",
                            "非常抱歉，因網路連線異常，您的訂單無法送出。我們尚未從您的信用卡扣款。"
                        )
                        payLoadingDialog?.dismiss()
                        isOrderCreateClick = false
                    }
                })
                .work(requireContext())
        } else {
            isOrderCreateClick = false
        }
    }

    /**
     * The general failure used when confirm cannot start or a prime request fails; the message
     * promises a refund if payment went through.
     */
    private fun orderError() {
        payLoadingDialog?.dismiss()
        showNetworkErrorDialog("", "非常抱歉，您的訂單無法送出。 若您已付款，我們將退款給您。")
    }

    /**
     * Checks that the order can be confirmed for its payment type, logs the prime setup and sends
     * the confirm request. It needs the order number set by the create response. Credit card needs
     * a cardId, pay-at-store needs nothing more, wallets need a prime, and any other type fails.
     */
    private fun callOrderConfirm() {
        // A failed card check gets its own message, asking the user to pick another payment method
        // or bind the card again.
        fun payError() {
            payLoadingDialog?.dismiss()
            showNetworkErrorDialog("", "信用卡交易驗證異常，請重新選取付款方式或重新綁定您的信用卡")
        }

        // 判斷是否卡號和 Prime 為 null
        val cardId = StaticData.orderData.cardId
        // The TPDSetup app id is sent as merId with the confirm request.
        val merId = TPDSetup.getInstance(app).appID.toString()
        val orderId = StaticData.orderData.orderNumber
        val paymentType = StaticData.orderData.paymentType

        if (orderId.isEmpty()) {
            orderError()
            return
        }

        // set tapPay prime
        var prime = StaticData.orderData.prime

        when (paymentType) {
            PaymentDialog.PaymentType.CreditCard -> {
                // 信用卡
                if (cardId.isEmpty()) {
                    payError()
                    return
                }
            }
            PaymentDialog.PaymentType.PayAtStore -> {}
            PaymentDialog.PaymentType.GooglePay,
            PaymentDialog.PaymentType.SamsungPay,
            PaymentDialog.PaymentType.LinePay -> {
                if (prime.isEmpty()) {
                    orderError()
                    return
                }
            }
            else -> {
                orderError()
                return
            }
        }

        // The prime log request runs on its own; its callback, CartPrimeLogCallback, takes no part
        // in the confirm flow.
        getPrimeLog()

        ApiCaller(OrderConfirm())
            .setRequest(OrderConfirm.Request(
                cardId,
                merId,
                orderId,
                paymentType.code,
                prime
            ))
            .dispatch(object : ApiCaller.Callback<OrderConfirm.Response> {
                // For LINE Pay, LinePayResultAcitivty is started with code 771 before the browser
                // redirect, so the payment result returns through onActivityResultListener
                // installed by prepareLinePay. Every other type is complete at this point.
                override fun isSuccessful(response: OrderConfirm.Response) {
                    when (StaticData.orderData.paymentType) {
                        PaymentDialog.PaymentType.LinePay -> {
                            mainActivity?.startActivityForResult(
                                Intent(mainActivity, LinePayResultAcitivty::class.java),
                                771
                            )

                            app.payHelper.linePay?.redirectWithUrl(response.data.paymentUrl)
                        }
                        else -> {
                            showOrderSuccessfulDialog()
                        }
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    // Only result "1418" closes the order dialog here; every failure then shows
                    // its message, parsed the same way as create failures.
                    if (response.result == "1418") {
                        orderDialog?.dismiss()
                    }
                    try {
                        var hasLink = false

                        if (response.message.indexOf("\n") > -1) hasLink = true

                        val msgSplit = response.message.split('\n')
                        var message = ""

                        if (!hasLink) {
                            showNetworkErrorDialog("", response.message)
                            payLoadingDialog?.dismiss()
                            return
                        }

                        val phone = msgSplit[msgSplit.size - 1]
                        val phoneName = msgSplit[msgSplit.size - 2]

                        for (i in 0 until (msgSplit.size - 2)) {
                            message = "$message${msgSplit[i]}\n"
                        }

                        message += phoneName

                        val phoneSpan = SpannableString(phone)//電話設定綁定
                        Linkify.addLinks(phoneSpan, Linkify.ALL)
                        val messages = SpannableStringBuilder()//文字設定連接電話。

                        messages.append(message)
                        messages.append(phoneSpan )

                        showNetworkErrorDialog("", messages)
                    } catch (e: Exception) {
                        showNetworkErrorDialog("",response.message)
                    }

                    payLoadingDialog?.dismiss()
                }

                override fun isNull() {
                    orderError()
                }

                // After a network error the order may still have gone through, so its status is
                // looked up instead of reporting failure.
                override fun isNetworkError() {
                    networkErrorOrderId = orderId
                    checkNetworkOrder()
                }
            })
            .work(null, 0L, 40L)
    }

    /**
     * Looks up the order saved in networkErrorOrderId. A true status shows success, and a false
     * status or any failure shows the check-history dialog. Every outcome clears the id; with no
     * saved id it returns at once.
     */
    private fun checkNetworkOrder() {
        Log.d(TAG, "checkNetworkOrder: $networkErrorOrderId Start!!!")

        val ordId = networkErrorOrderId ?: return

        ApiCaller(OrderCheck())
            .setRequest(OrderCheck.Request(ordId))
            .dispatch(object : ApiCaller.Callback<OrderCheck.Response> {
                override fun isSuccessful(response: OrderCheck.Response) {
                    payLoadingDialog?.dismiss()
                    orderDialog?.dismiss()

                    networkErrorOrderId = null

                    if (!response.data.status) {
                        showOrderSlowHistoryDialog()
                    } else {
                        showOrderSuccessfulDialog()
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    networkErrorOrderId = null
                    orderDialog?.dismiss()
                    payLoadingDialog?.dismiss()
                    showOrderSlowHistoryDialog()
                }

                override fun isNetworkError() {
                    networkErrorOrderId = null
                    orderDialog?.dismiss()
                    payLoadingDialog?.dismiss()
                    showOrderSlowHistoryDialog()
                }

                override fun isNull() {
                    networkErrorOrderId = null
                    orderDialog?.dismiss()
                    payLoadingDialog?.dismiss()
                    showOrderSlowHistoryDialog()
                }
            })
            .work(null, 2300L)
    }

    /**
     * Another way to settle an uncertain order: it searches the history list for
     * networkErrorOrderId, showing success when found and the check-history dialog otherwise. A
     * null id stops the success path.
     */
    private fun historyAPI() {
        ApiCaller(OrderHistory())
            .dispatch(object : ApiCaller.Callback<OrderHistory.Response> {
                override fun isSuccessful(response: OrderHistory.Response) {
                    if (networkErrorOrderId == null) return
                    val historyInfo = response.data.find { it.ordNo == networkErrorOrderId }
                    payLoadingDialog?.dismiss()
                    orderDialog?.dismiss()

                    networkErrorOrderId = null

                    if (historyInfo == null) {
                        showOrderSlowHistoryDialog()
                    } else {
                        showOrderSuccessfulDialog()
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    networkErrorOrderId = null
                    orderDialog?.dismiss()
                    showOrderSlowHistoryDialog()
                }

                override fun isNetworkError() {
                    networkErrorOrderId = null

                    orderDialog?.dismiss()
                    showOrderSlowHistoryDialog()
                }

                override fun isNull() {
                    networkErrorOrderId = null

                    orderDialog?.dismiss()
                    showOrderSlowHistoryDialog()
                }
            })
            .work(payLoadingDialog)
    }

    /**
     * Cancels the created order on the server; with no order number nothing is sent, and when not
     * attached the request is skipped.
     */
    private fun callOrderCancel() {
        val ordId = StaticData.orderData.orderNumber
        if (ordId.isEmpty()) return

        if (isAdded) {
            ApiCaller(OrderCancel())
                .setRequest(OrderCancel.Request(ordId))
                .dispatch(CartOrderCancelCallback())
                .work(requireContext())
        }
    }

    /**
     * Combines wallet readiness with menu permissions. GooglePay and SamsungPay also need credit
     * card to be allowed. Pay-at-store needs the total at or under the limit: with a limit of 500,
     * a total of 500 passes and 501 does not.
     */
    fun showPaymentDialog(isGooglePayOk: Boolean, isSamsungPayOk: Boolean, isLinePayOk: Boolean) {
        val isCreditCard = (StaticData.menuData?.canNCCC() ?: false)
        val isLinePay = (StaticData.menuData?.canLinePay() ?: false) && isLinePayOk
        val isGooglePay = isCreditCard && isGooglePayOk
        val isSamsungPay = isCreditCard && isSamsungPayOk
        val isPayAtStore = maxPayAtStorePrice >= StaticData.orderData.totalPrice && (StaticData.menuData?.canPayAtStore() ?: false)

        showPaymentDialog(
            isGooglePayOk = isGooglePay,
            isSamsungPayOk = isSamsungPay,
            isLinePayOk = isLinePay,
            isPayAtStore = isPayAtStore,
            isCreditCard = isCreditCard
        )
    }

    /**
     * Selecting a payment clears cardId and prime first, so a value from an earlier choice cannot
     * reach callOrderConfirm. Credit card with no card chosen opens the card flow without changing
     * paymentType.
     */
    private fun showPaymentDialog(isGooglePayOk: Boolean, isSamsungPayOk: Boolean, isLinePayOk: Boolean, isPayAtStore: Boolean, isCreditCard: Boolean) {
        if (isAdded) {
            PaymentDialog(requireContext())
                .setCreditCardAvailable(isCreditCard)
                .setGooglePayAvailable(isGooglePayOk)
                .setSamsungPayAvailable(isSamsungPayOk)
                .setLinePayAvailable(isLinePayOk)
                .setPayAtStoreAvailable(isPayAtStore)
                .setCreditCardList(cardList)
                .setOnCreditCardSelectClickListener { dialog, creditCardList ->
                    decideCreditCardUpdate(cardList)
                    dialog.dismiss()
                }
                .setOnPaymentSelectedListener { dialog, paymentType, creditCard ->
                    StaticData.orderData.cardId = ""
                    StaticData.orderData.prime = ""

                    if (paymentType == PaymentDialog.PaymentType.CreditCard && creditCard == null) {
                        decideCreditCardUpdate(cardList)
                    } else {
                        StaticData.orderData.paymentType = paymentType
                        if (creditCard != null) {
                            StaticData.orderData.cardId = creditCard.cardIdent
                        }
                        updateBottomView()
                    }
                }
                .show()
        }
    }

    /**
     * With no saved cards the user must add one; otherwise they choose from the list.
     */
    private fun decideCreditCardUpdate(cardList: List<CardList.Data>) {
        if (cardList.isEmpty()) {
            showCreditCardDialog()
        } else {
            showSelectCreditCardDialog(cardList)
        }
    }

    /**
     * Adds a card and tracks the result in StaticData.isCreditCardAdd. An empty prime means the
     * card was stored at once. A prime opens CreditCardSecureFragment; on return, onHiddenChanged
     * sees IS_ADD_CREDIT_CARD and calls addCardSuccessful to check the flag.
     */
    private fun showCreditCardDialog() {
        StaticData.isCreditCardAdd = false
        actionMode = ActionMode.IS_ADD_CREDIT_CARD
        if (isAdded) {
            CreditCardAddDialog(
                requireContext(),
                recordCreditCardNum,
                recordCreditCardMonth,
                recordCreditCardYear,
                recordCreditCardCCV
            )
                .setOnAddCardSuccessful { dialog, prime, cardNumber, dueMonth, dueYear, ccv ->
                    recordCreditCardNum = cardNumber
                    recordCreditCardMonth = dueMonth
                    recordCreditCardYear = dueYear
                    recordCreditCardCCV = ccv
                    if (prime.isNullOrEmpty()) {
                        StaticData.isCreditCardAdd = true
                        dialog.dismiss()
                        addCardSuccessful()
                    } else {
                        BaseFragment.of(this)?.add(CreditCardSecureFragment::class, CartSecureUrlBundleLambda(prime))
                        dialog.dismiss()
                    }
                }
                .setOnAddCardFailure { isNetworkError, isApiResponseFail, apiResponseMessage ->
                    if (isNetworkError || isApiResponseFail) {
                        showNetworkErrorDialog()
                    } else {
                        showNetworkErrorDialog(null, apiResponseMessage)
                    }
                }
                .setOnCancelAddCard { dialog ->
                    dialog.dismiss()
                    app.payHelper.run {
                        showPaymentDialog(
                            isGooglePayOk = googlePay != null,
                            isSamsungPayOk = samsungPay != null,
                            isLinePayOk = linePay != null
                        )
                    }
                }
                .show()
        }
    }

    /**
     * Saving marks only the chosen index as default, on the field cardList, which is the same list
     * decideCreditCardUpdate passes in. The payment dialog then reopens.
     */
    private fun showSelectCreditCardDialog(creditCardList: List<CardList.Data>) {
        actionMode = ActionMode.IS_SELECT_CREDIT_CARD
        if (isAdded) {
            CreditCardDialog(requireContext())
                .setCreditCardList(creditCardList)
                .setOnCreditCardSaveListener { index ->
                    cardList.forEachIndexed { i, data ->
                        data.default = i == index
                    }

                    app.payHelper.run {
                        showPaymentDialog(
                            isGooglePayOk = googlePay != null,
                            isSamsungPayOk = samsungPay != null,
                            isLinePayOk = linePay != null
                        )
                    }
                }
                .show()
        }
    }

    /**
     * Returns false when the Google Pay helper was not set up. The result listener is installed
     * before the request, since the wallet answers through onActivityResult with code 514. The
     * price is sent as a final TWD total.
     */
    private fun prepareGooglePay(price: Int): Boolean {
        val tpdGooglePay = app.payHelper.googlePay ?: return false

        val transactionInfo = TransactionInfo.newBuilder()
            .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
            .setTotalPrice(price.toString())
            .setCurrencyCode("TWD")
            .build()

        mainActivity?.onActivityResultListener = onActivityResultListener
        tpdGooglePay.requestPayment(transactionInfo, 514)
        return true
    }

    /**
     * The listener is installed here because a successful confirm later starts
     * LinePayResultAcitivty with code 771. The prime itself comes back through
     * linePayGetPrimeSuccessCallback.
     */
    private fun prepareLinePay(): Boolean {
        val tpdLinePay = app.payHelper.linePay ?: return false
        mainActivity?.onActivityResultListener = onActivityResultListener
        tpdLinePay.getPrime(linePayGetPrimeSuccessCallback, tappayTPDTokenFailureCallback)

        return true
    }

    /**
     * The Samsung Pay prime arrives through callbacks alone, so no activity result listener is
     * installed.
     */
    private fun prepareSamsungPay(price: Int): Boolean {
        val tpdSamsungPay = app.payHelper.samsungPay ?: return false
        tpdSamsungPay.getPrime(price.toString(), "0", "0", price.toString(), samsungPayGetPrimeSuccessCallback, tappayTPDTokenFailureCallback)
        return true
    }

    /**
     * CartOrderDialogInit receives the server total, this fragment and whether the requested
     * pickup time was kept.
     */
    private fun showOrderDialog(amount: Int, isSameTime: Boolean) {
        orderDialog = DialogBuilder(requireContext(), R.layout.dialog_order)
            .setOnViewInit(CartOrderDialogInit(amount, this, isSameTime))
            .show()
    }

    /**
     * Casts the host to MainActivity, so this must only run in that activity.
     */
    private fun disableFirstOrderStatus() {
        StaticData.isFirstOrder = false
        val mainActivity = activity as MainActivity
        mainActivity.setFirstOrderStatus()
    }

    /**
     * Closes the payment dialogs, marks that a first order was made and shows the summary.
     * StaticData.clearOrder runs inside view init after every field is read. It then counts the
     * order in preferences and lets ReviewUtil decide on an in-app review.
     */
    private fun showOrderSuccessfulDialog() {
        orderDialog?.dismiss()
        payLoadingDialog?.dismiss()
        disableFirstOrderStatus()
        orderSuccessfulDialog =
            DialogBuilder(requireContext(), R.layout.dialog_order_successful)
                .setOnViewInit { dialog -> with(dialog) {
                    val memberType = app.loginManager.memberType
                    val tvStore = findViewById<TextView>(R.id.tvStore)
                    StaticData.orderStore?.let {
                        tvStore.text = "${it.city}${it.district}${it.name}"
                    }
                    val tvStorePhone = findViewById<TextView>(R.id.tvStorePhone)
                    StaticData.orderStore?.let {
                        tvStorePhone.text = "${it.name}${it.phone}"
                    }
                    if (StaticData.orderData.paymentType != PaymentDialog.PaymentType.PayAtStore) {
                        findViewById<View>(R.id.gPayStatus).visibility = View.GONE
                    }
                    val number = StaticData.orderData.orderNumber
                    // Only the last four characters of the order number are shown; for example,
                    // "A0012345678" shows "5678".
                    findViewById<TextView>(R.id.tvOrderNumber).text = number.substring(number.length - 4, number.length)
                    findViewById<TextView>(R.id.tvSendDate).text = StaticData.orderData.sendDay
                    findViewById<TextView>(R.id.tvSendTime).text = StaticData.orderData.sendTime
                    findViewById<TextView>(R.id.tvTakeDate).text = StaticData.orderData.orderDay
                    findViewById<TextView>(R.id.tvTakeTime).text = StaticData.orderData.orderTime

                    findViewById<Button>(R.id.btnCheckOrder).apply {
                        if (memberType == LoginManager.MemberType.Temporary) {
                            setBackgroundResource(R.drawable.btn_bg_border)
                            setTextColor(resources.getColor(R.color.colorMain, null))
                        }
                        setOnClickListener(this@CartFragment)
                    }
                    findViewById<Button>(R.id.btnUpgrade).apply {
                        if (memberType == LoginManager.MemberType.Simple) {
                            visibility = View.GONE
                        }
                        setOnClickListener(this@CartFragment)
                    }

                    // Food locker pickup is offered only for prepaid orders at stores that have one
                    val showTakeMeal = foodLocker?.foodlocker == true &&
                        StaticData.orderData.paymentType.showName != PaymentDialog.PaymentType.PayAtStore.showName
                    findViewById<Button>(R.id.btn_take_meal).apply {
                        visibility = if (showTakeMeal) View.VISIBLE else View.GONE
                        setOnClickListener(this@CartFragment)
                    }
                    findViewById<TextView>(R.id.text_take_meal).visibility =
                        if (showTakeMeal) View.VISIBLE else View.GONE

                    // The number is copied before clearOrder wipes orderData, so the take-meal
                    // button still has it; dismissing the dialog clears the copy.
                    orderNumber = StaticData.orderData.orderNumber
                    setOnDismissListener {
                        orderNumber = ""
                        orderSuccessfulDialog = null
                    }
                    StaticData.clearOrder()
                } }
                .show()

        // A running count of successful orders in preferences; getPrefsInt supplies the starting
        // value.
        val orderSuccessCount = app.loginManager.getPrefsInt("order_count")
        app.loginManager.putPrefsInt("order_count", orderSuccessCount + 1)

        ReviewUtil.getInstance().checkToShowInAPPReview(ReviewStatus.訂單完成後評分)
    }

    private fun showOrderCancelledDialog() {
        payLoadingDialog?.dismiss()
        showNetworkErrorDialog("", "您的交易已取消。")
    }

    /**
     * The default message promises a refund within an hour; checkLinePayIsSuccess passes its own
     * LINE Pay text instead.
     */
    private fun showOrderFailureDialog(message: String = "非常抱歉，您的訂單無法送出。若您已付款，我們將於一小時內退還給您。") {
        payLoadingDialog?.dismiss()
        showNetworkErrorDialog("", message)
    }

    /**
     * Used when an order's outcome is pending. The block passed with the dialog flags
     * OrderFragment to open history, asks MainActivity to go to ordering, and clears the order.
     */
    private fun showGoToOrderHistoryDialog() {
        payLoadingDialog?.dismiss()
        showNetworkErrorDialog("", "正在為您處理訂單中，請您到歷史訂單中確認您的交易，當訂單成立後，您將會在歷史訂單中看見此筆記錄，如交易未成立，我們會於1小時內為您完成退款，謝謝!") {
            OrderFragment.IS_GO_TO_HISTORY = true
            if (activity is MainActivity) {
                val activity = activity as MainActivity
                activity.goToOrder()
            }
            StaticData.clearOrder()
        }
    }

    /**
     * Used when an order's status cannot be confirmed; it asks the user to check history in a few
     * minutes and routes to history the same way.
     */
    private fun showOrderSlowHistoryDialog() {
        payLoadingDialog?.dismiss()
        showNetworkErrorDialog("", "因目前訂單數眾多，請於3分鐘後再進到歷史訂單中確認是否有成功，或電洽門市詢問。如未成功我們將於1小時內退款，造成不便敬請見諒！") {
            OrderFragment.IS_GO_TO_HISTORY = true
            if (activity is MainActivity) {
                val activity = activity as MainActivity
                activity.goToOrder()
            }
            StaticData.clearOrder()
        }
    }

    /**
     * Checkout accepts taps only with a payment type chosen, a positive total and every row
     * complete. The listener is removed first, so the grey state really ignores taps.
     */
    private fun updateBottomView() {
        val paymentType = StaticData.orderData.paymentType
        val checkGoOrder=checkCustomMenu.filter { !it }
        bindTvSelectPaymentType?.text =
            if (paymentType == PaymentDialog.PaymentType.Non) paymentType.showName else "${paymentType.showName}"
        bindTvPaymentType?.text =
            if (paymentType == PaymentDialog.PaymentType.Non) paymentType.showName else "${paymentType.showName}"

        bindGCheckout?.setOnClickListener(null)
        if (paymentType != PaymentDialog.PaymentType.Non) {
            if (StaticData.orderData.totalPrice > 0 && checkGoOrder.isEmpty()) {
                bindGBottomBar?.setBackgroundResource(R.color.colorMain)
                bindGCheckout?.setOnClickListener(this)
            } else {
                bindGBottomBar?.setBackgroundResource(R.color.colorLightGray)
            }

        } else {
            bindGBottomBar?.setBackgroundResource(R.color.colorLightGray)
        }
    }

    /**
     * On becoming visible again, rows, bottom bar and prices are rebuilt after item changes and
     * actionMode is reset. After adding a card, the card result is checked.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            when (actionMode) {
                ActionMode.IS_ADD_ITEM,
                ActionMode.IS_MODIFY_ITEM -> {
                    generateAllFoodView()
                    updateBottomView()
                    updatePriceWithEvent(orderEvent)
                    actionMode = ActionMode.NON
                }
                ActionMode.IS_ADD_CREDIT_CARD -> {
                    addCardSuccessful()
                }
                else -> {

                }
            }
        }
    }

    /**
     * Asks the server how the LINE Pay order ended. processType 2 shows success, 6 shows the
     * pending-history dialog, and any other value shows the LINE Pay failure text. Any request
     * failure is treated as pending.
     */
    private fun checkLinePayIsSuccess() {
        val orderId = StaticData.orderData.orderNumber
        ApiCaller(OrderConfirmProcessType())
            .setRequest(OrderConfirmProcessType.Request(orderId))
            .dispatch(object : ApiCaller.Callback<OrderConfirmProcessType.Response> {
                override fun isSuccessful(response: OrderConfirmProcessType.Response) {
                    when (response.processType) {
                        2 -> {
                            showOrderSuccessfulDialog()
                        }
                        6 -> {
                            orderDialog?.dismiss()
                            showGoToOrderHistoryDialog()
                        }
                        else-> {
                            orderDialog?.dismiss()
                            showOrderFailureDialog("抱歉，LINE PAY交易目前無法送出，建議您改用其他方式支付。若您已付款，我們將於一小時內退還給您。")
                        }
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    orderDialog?.dismiss()
                    showGoToOrderHistoryDialog()
                }

                override fun isNetworkError() {
                    orderDialog?.dismiss()
                    showGoToOrderHistoryDialog()
                }

                override fun isNull() {
                    orderDialog?.dismiss()
                    showGoToOrderHistoryDialog()
                }
            })
            .work(executeDelay = 2300L)
    }

    /**
     * Sends the payment helper's tpdSetupType as the other field of the prime log.
     */
    private fun getPrimeLog() {
        ApiCaller(GetPrimeLog())
            .setRequest(GetPrimeLog.Request(other = app.payHelper.tpdSetupType))
            .dispatch(CartPrimeLogCallback())
            .work()
    }

    /**
     * A stored card clears the remembered fields and mode, then clicks payment selection again so
     * the card list is fetched fresh and includes it. Otherwise the add dialog reopens with the
     * typed values.
     */
    private fun addCardSuccessful() {
        if (StaticData.isCreditCardAdd) {
            recordCreditCardNum = ""
            recordCreditCardMonth = ""
            recordCreditCardYear = ""
            recordCreditCardCCV = ""
            StaticData.isCreditCardAdd = false
            actionMode = ActionMode.NON
            bindGSelectPayment?.callOnClick()
        } else {
            showCreditCardDialog()
        }
    }

    /**
     * A single item (type other than 3) passes when it has no required itemFlag 1 or 3 groups, or
     * when the count of selected codes found in those groups equals the number of groups. Two
     * required groups with one matching pick each gives 2 and passes. A set menu (type 3) checks
     * each package item and passes when none fails.
     */
    private fun checkCustomMenu(food: OrderItem):Boolean {
        val menuListDetail= food.menuListDetail.filter {
            (it.required && it.itemFlag==3)||(it.required&&it.itemFlag==1) }//取出店家設定必點的種類
        val foodItem=food.orderSelectionItem.filter {
            it.itemFlag==3||it.itemFlag==1 }//取出訂餐的依類別
        val food3Item=food.packageItem//套餐內容
        if (food.type!=3){//不是套餐單點項目
            var requiredCount= arrayListOf<Boolean>()
            foodItem.forEach { orderSelectionItem ->
                menuListDetail.forEach { menuListDetail ->
                    if (orderSelectionItem.itemFlag==menuListDetail.itemFlag)
                        menuListDetail.items.forEach { items ->
                            if (orderSelectionItem.code==items.code)
                                requiredCount.add(true)

                        }
                }
            }
            if (menuListDetail.isNullOrEmpty())
                return true
            if (requiredCount.size==menuListDetail.size){//表示當前店家必點項目和使用者點的一樣
                return true
            }
        }
        if (food.type==3){//是套餐內容
            food3Item.forEach {
                val requiredSet= arrayListOf<List<Boolean>>()
                val requiredList= arrayListOf<MenuList.Detail>()
                it.menuListDetail.forEach {
                    // Package items also count itemFlag 4 groups as required, but selections are
                    // matched only for flags 1 and 3.
                    if ((it.required && it.itemFlag==3)||(it.required&&it.itemFlag==1)||(it.required&&it.itemFlag==4))//找取必點類別
                    {
                        requiredList.add(it)
                    }
                }
                val requireOrder= arrayListOf<OrderSelectionItem>()
                it.orderSelectionItem.forEach {
                    if ((it.itemFlag == 3 || it.itemFlag == 1)){//找出已點類別
                        requireOrder.add(it)

                    }
                }
                for (i in 0 until requireOrder.size) {
                    requiredList.forEach { required ->
                        if (required.itemFlag == requireOrder[i].itemFlag)
                            required.items.forEach { items ->
                                if (requireOrder[i].code == items.code) {
                                    val saveList= arrayListOf<Boolean>()
                                    saveList.add(true)
                                    requiredSet.add(saveList)
                                }
                            }
                    }
                }
                // return@forEach only skips to the next package item; a package item with no
                // requirements never fails the check.
                if (requiredList.isNullOrEmpty() && menuListDetail.isNullOrEmpty()) {//沒有必選，可以點下一點菜
                    return@forEach
                }
                if (!menuListDetail.isNullOrEmpty())
                {
                    // When the set menu itself has required groups, this returns for the whole
                    // function at the first package item with requirements.
                    return requiredSet.size==requiredList.size&&foodItem.size==menuListDetail.size
                }
                if(requiredSet.size==requiredList.size){
                    return@forEach
                }
                // A package item whose matched count differs from its required group count fails
                // the whole set menu.
                return false
            }
            return true
        }


        // Reached only by an item other than type 3 whose required picks do not match.
        return false
    }

    private fun setOrderClickFalse() {}
}
