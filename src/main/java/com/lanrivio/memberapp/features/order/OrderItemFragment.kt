/*
 * Shows one menu product's detail screen, with its picture, name, price, favorite toggle, option
 * selectors, quantity and an add-to-cart bar, in normal, coupon or package mode as chosen by the
 * "type" argument. The product and coupon are resolved lazily from StaticData using indexes passed
 * in the arguments. Option groups become OrderSelectionView children of gChooice, and every
 * selection change recomputes the price and recolors the bottom bar. Adding to the cart validates
 * every selector, then setInfoToOrderItem writes the choices into the shared StaticData order
 * objects before navigating back. A gesture listener slides the bottom card over the picture,
 * scaling and fading the header views against base positions captured in post callbacks after
 * layout.
 */
package com.lanrivio.memberapp.features.order

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.api.Updfavoriteproduct
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.components.OrderSelectionView
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.OrderQuantity
import com.lanrivio.memberapp.data.OrderSelectionItem
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.order.BottomCardGestureDetectorListener.ScrollStepType

/**
 * Reads its inputs from arguments and the global StaticData, and writes its results back into
 * StaticData rather than returning them to a caller.
 */
class OrderItemFragment :
    HeaderBaseFragment(R.layout.fragment_order_item) {

    /**
     * ACTION_COUPON and ACTION_PACKAGE are compared against the int stored under Action. A value
     * of 0 (also what getInt returns when the key is missing) means normal mode, and any other
     * value matches none of the three modes.
     */
    companion object {
        const val ACTION_COUPON = 241
        const val ACTION_PACKAGE = 242
        const val Action = "type"

        /**
         * Shared across every instance of this fragment. It is set to true when the comment box
         * receives a touch-up and is never reset in this class.
         */
        var isOnTouchUpEdtComment = false

        const val KEY_OPTION_TYPE = "key_option_type"
        const val KEY_INDEX_IN_PRODUCT = "key_index_in_product"
        const val KEY_IS_GIFT = "key_is_gift"
        const val KEY_TICKET_ID = "key_ticket_id"
        const val KEY_MAIN_TITLE = "key_main_title"
        const val KEY_SEC_TITLE = "key_sec_title"
        const val KEY_DISCOUNT = "key_discount"
        const val KEY_IS_MODIFY_INDEX = "key_is_modify_index"
        const val KEY_TITLE = "key_title"
    }

    /**
     * Position of the product in StaticData.menuData.product. It is -1 when the arguments or the
     * key are missing, and productData treats -1 as "no product".
     */
    private val indexInProduct: Int by lazy {
        arguments?.getInt(KEY_INDEX_IN_PRODUCT, -1) ?: -1
    }
    /**
     * Null only when the fragment has no arguments at all. Otherwise it defaults to false.
     */
    private val isGift: Boolean? by lazy {
        arguments?.getBoolean(KEY_IS_GIFT, false)
    }
    /**
     * Null when no index was passed or when menuData or its product list is null. onCreateView
     * refuses to build the screen in that case.
     */
    internal val productData: MenuList.Product? by lazy {
        if (indexInProduct == -1) {
            return@lazy null
        }
        StaticData.menuData?.product?.get(indexInProduct)
    }

    /**
     * Matched against OrderTicket.TicketData.ticketId. -1 means no coupon was passed.
     */
    private val ticketId: Int by lazy {
        arguments?.getInt(KEY_TICKET_ID, -1) ?: -1
    }
    /**
     * First coupon whose ticketId equals the passed id. It is null when no id was given, when
     * StaticData.couponData is missing, or when no item matches.
     */
    private val couponData: OrderTicket.TicketData? by lazy {
        if (ticketId == -1) {
            return@lazy null
        }
        StaticData.couponData?.items?.firstOrNull {
            it.ticketId == ticketId
        }
    }

    override val initTitleName: String
        get() = "線上點餐"
    override val initShowBack: Boolean
        get() = true
    private val gCustom by bindView<CardView>(R.id.gCustom, false)
    private val ivProduct by bindView<ImageView>(R.id.ivProduct, false)
    private val ivFavorite by bindView<ImageView>(R.id.ivFavorite)
    private val tvName by bindView<TextView>(R.id.tvName)
    private val tvAnnotate by bindView<TextView>(R.id.tvAnnotate)
    private val tvPrice by bindView<TextView>(R.id.tvPrice)
    private val gName by bindView<View>(R.id.gName)
    private val svChooice by bindView<ScrollView>(R.id.svChooice, false)
    private val gChooice by bindView<LinearLayout>(R.id.gChooice, false)
    private val myRootView by bindView<View>(R.id.myRootView, false)
    private val ivMinus by bindView<View>(R.id.ivMinus)
    private val ivPlus by bindView<View>(R.id.ivPlus)
    private val tvQuantity by bindView<TextView>(R.id.tvQuantity)
    private val gBottomBar by bindView<View>(R.id.gBottomBar, false)
    private val line1 by bindView<View>(R.id.line1)
    private val tvTotalPrice by bindView<TextView>(R.id.tvTotalPrice)
    private val gQuantityTitle by bindView<View>(R.id.gQuantityTitle, false)
    private val gQuantity by bindView<View>(R.id.gQuantity, false)
    private val gPackageTitle by bindView<View>(R.id.gPackageTitle, false)
    private val tvMainTitle by bindView<TextView>(R.id.tvMainTitle)
    private val tvSecTitle by bindView<TextView>(R.id.tvSecTitle)
    private val gAddCart by bindView<View>(R.id.gAddCart)
    private val tvAddCart by bindView<TextView>(R.id.tvAddCart, false)
    private val edtComment by bindView<EditText>(R.id.edtComment)

    /**
     * Position in StaticData.orderData.orderItem that an edit replaces. Any value of 0 or more
     * turns on edit mode, which prefills the screen and replaces the entry in place instead of
     * appending.
     */
    private val modifyIndex: Int by lazy { arguments?.getInt(KEY_IS_MODIFY_INDEX, -1) ?: -1 }
    private val isModify: Boolean by lazy { modifyIndex > -1 }
    /**
     * Unit price derived by calculationTotal from the base price, the add-on prices and any
     * discount. It is never left below 0.
     */
    private var eachPrice = 0
    /**
     * Selectors created for itemFlag 2 details. setGroupItem removes exactly these views when the
     * group choice changes, so the toppings of a previous group never stay on screen.
     */
    private val toppingView = mutableListOf<View>()
    /**
     * Selectors created for itemFlag 3 details, which are added only while the product's own
     * details are built.
     */
    private val flavorView = mutableListOf<View>()
    internal var isFavorite = false
    /**
     * Laid-out positions of the image, name and price, captured in post callbacks. onChangeStep
     * uses them to restore the header when the card returns to the bottom.
     */
    private var imageBaseY = 0.0f
    private var nameBaseY = 0.0f
    private var priceBaseY = 0.0f
    /**
     * The card's original corner radius. onScrollToEnd shrinks it toward 0 as the card reaches the
     * top.
     */
    private var cardViewRadius = 0.0f

    /**
     * Opens the package-product picker for a package slot. The push goes through OrderFragment.of,
     * so nothing opens if that returns null.
     */
    private val onPackageClickListener = object : OrderSelectionView.OnPackageClickListener {
        override fun onPackageClick(
            view: OrderSelectionView,
            isShowDelete: Boolean,
            detail: List<MenuList.DetailItem>
        ) {
            // push package view
            OrderFragment.of(this@OrderItemFragment)?.add(OrderPackageSelectionFragment::class, OrderItemPackageClickAction(view, this@OrderItemFragment, isShowDelete, detail))
        }
    }

    /**
     * itemFlag 1 marks the group selector. Choosing an item there rebuilds that group's dependent
     * options, and clearing it removes them. Either way the total and the bottom bar are
     * refreshed, so the price tracks every selection.
     */
    private val onCheckedIndexChange =
        object : OrderSelectionView.OnCheckedIndexChangeListener {
            override fun onCheckedIndexChange(
                view: OrderSelectionView,
                detail: MenuList.Detail,
                item: MenuList.DetailItem,
                checkedIndex: Int
            ) {
                if (detail.itemFlag == 1) {
                    setGroupItem(item)
                }
                calculationTotal()
                updateBottomView()
            }

            override fun onAllItemUnchecked(view: OrderSelectionView, detail: MenuList.Detail) {
                if (detail.itemFlag == 1) {
                    setGroupItem(null)
                }
                calculationTotal()
                updateBottomView()
            }
        }

    /**
     * Drives the bottom card through its scroll steps and mirrors the card position onto the
     * header views. It is public, and both the touch listener and the add-cart validation call
     * into it.
     */
    val detectorListener =
        object : BottomCardGestureDetectorListener() {

            private val imageMinScale = 0.55f
            // Each percent of travel changes the image scale by 0.45 / 100 = 0.0045 and the name
            // scale by 0.2 / 100 = 0.002. At 0 percent both are 1.0; at 100 percent they are 0.55
            // and 0.8.
            private val eachPercentOfImageScale = (1.0f - imageMinScale) / 100f
            private val nameMinScale = 0.8f
            private val eachPercentOfNameScale = (1.0f - nameMinScale) / 100f

            // The image, name and price follow the finger only in the two upper steps, while the
            // favorite icon moves in every step. When any of these views exists, motionY must be
            // non-null because it is force-unwrapped.
            override fun onScrollY(
                motionY: Float?,
                scrollStepType: ScrollStepType
            ) {
                // scroll img, name and price
                if (scrollStepType == ScrollStepType.AtTop ||
                    scrollStepType == ScrollStepType.BetweenMidAndTop
                ) {
                    ivProduct?.let {
                        it.y = it.y + (motionY!!)
                    }
                    gName?.let {
                        it.y = it.y + (motionY!!)
                    }
                    tvPrice?.let {
                        it.y = it.y + (motionY!!)
                    }
                }
                ivFavorite?.let {
                    it.y = it.y + (motionY!!)
                }
            }
            // Worked example at percent 40: image scale is 0.55 + 0.0045 * 60 = 0.82, name scale
            // is 0.8 + 0.002 * 60 = 0.92, price alpha is 0.6, and the image y becomes imageBaseY *
            // 0.6.
            override fun onScrollToMid(percent: Int) {
                val imageScale = imageMinScale + eachPercentOfImageScale * (100f - percent)
                ivProduct?.scaleX = imageScale
                ivProduct?.scaleY = imageScale
                val nameScale = nameMinScale + eachPercentOfNameScale * (100f - percent)
                gName?.scaleX = nameScale
                gName?.scaleY = nameScale
                tvPrice?.alpha = 1f - percent / 100f
                ivProduct?.y = (imageBaseY - ((imageBaseY / 100f) * percent))
            }
            // Percent 30 gives a title alpha of 70 and a card radius of 70% of cardViewRadius. At
            // 100 the title is hidden and the corners are square.
            override fun onScrollToEnd(percent: Int) {
                setTitleAlpha((100f - percent).toInt())
                gCustom?.radius = (((cardViewRadius / 100f) * (100 - percent)))
            }
            // Snaps the header views to fixed states when the card crosses a step boundary, so
            // values left by partial drags do not linger.
            override fun onChangeStep(
                preScrollStepType: ScrollStepType?,
                scrollStepType: ScrollStepType?
            ) {
                when (scrollStepType) {
                    // At the bottom every header view returns to its captured base position with
                    // scale 1 and full price alpha, undoing onScrollToMid.
                    ScrollStepType.AtBottom -> {
                        ivProduct?.y = (imageBaseY)
                        tvPrice?.alpha = (1.0f)
                        gName?.y = (nameBaseY)
                        gName?.scaleY = 1f
                        gName?.scaleX = 1f
                        tvPrice?.y = (priceBaseY)
                        ivProduct?.scaleY = 1f
                        ivProduct?.scaleX = 1f
                    }

                    ScrollStepType.BetweenBotomAndMid -> {
                        setTitleAlpha(100)
                        // Only a drop from the upper band resets the positions and the radius.
                        // Here the image goes to y 0, not imageBaseY.
                        if (preScrollStepType == ScrollStepType.BetweenMidAndTop) {
                            ivProduct?.y = (0.0f)
                            gName?.y = (nameBaseY)
                            tvPrice?.y = (priceBaseY)
                            gCustom?.radius = (cardViewRadius)
                        }
                    }

                    ScrollStepType.BetweenMidAndTop -> {
                        tvPrice?.alpha = (0.0f)
                    }

                    // Reaching the top sets isStopScroll. The touch listener then consumes upward
                    // drags until the next touch-up.
                    ScrollStepType.AtTop -> {
                        setTitleAlpha(0)
                        isStopScroll = true
                    }

                    else -> {
                    }
                }
            }
        }
    private val gd = GestureDetector(context, detectorListener)
    private var isStopScroll = false
    /**
     * Attached to svChooice. Returning false lets the ScrollView scroll its own content, while
     * returning true means the event was routed to the card gesture detector instead.
     */
    private val customGroupTouchListener = object : View.OnTouchListener {
        private var downY = 0.0f

        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // A new touch cancels any snap animation still running, so the finger takes over
                // from the current position.
                detectorListener.cancelSmoothAnimation()
            }
            // On release in a middle band, the card snaps to the nearer step. Example: with startY
            // 1200 and midY 600, centerY is 900, so a card released at y 950 returns to startY and
            // one at 850 goes to midY.
            if (event.action == MotionEvent.ACTION_UP) {
                when (detectorListener.recordScrollStepType) {
                    ScrollStepType.BetweenBotomAndMid -> {
                        val centerY = ((detectorListener.midY - detectorListener.startY) / 2.0f) +
                                detectorListener.startY
                        gCustom?.let { card ->
                            if (card.y > centerY) {
                                detectorListener.smoothScrollToY(detectorListener.startY)
                            } else {
                                detectorListener.smoothScrollToY(detectorListener.midY)
                            }
                        }
                    }

                    // The same halfway rule applies between midY and endY. With midY 600 and endY
                    // 0, centerY is 300.
                    ScrollStepType.BetweenMidAndTop -> {
                        val centerY = ((detectorListener.endY - detectorListener.midY) / 2.0f) +
                                detectorListener.midY
                        gCustom?.let { card ->
                            if (card.y > centerY) {
                                detectorListener.smoothScrollToY(detectorListener.midY)
                            } else {
                                detectorListener.smoothScrollToY(detectorListener.endY)
                            }
                        }
                    }

                    else -> {}
                }
            }

            // With the card at the top, scrolled option content takes priority. Any scrollY other
            // than 0 hands the event back to the ScrollView.
            if (detectorListener.recordScrollStepType == ScrollStepType.AtTop) {
                if (svChooice?.scrollY != 0) {
                    return false
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downY = event.rawY
                    }

                    // Releasing the finger clears the drag origin and the stop flag, so the next
                    // gesture starts fresh.
                    MotionEvent.ACTION_UP -> {
                        downY = 0.0f
                        isStopScroll = false
                        return false
                    }

                    // changeDistance is positive when the finger moves up. Example: downY 800 and
                    // rawY 760 give 40, an upward drag that is swallowed when isStopScroll is set
                    // and otherwise left to the ScrollView. Downward drags fall through to gd and
                    // pull the card down.
                    MotionEvent.ACTION_MOVE -> {
                        // 0 means no ACTION_DOWN was recorded while in AtTop, so the first move
                        // event seeds the origin.
                        if (downY.equals(0.0f)) {
                            downY = event.rawY
                        }
                        val changeDistance = downY - event.rawY
                        if (changeDistance >= 0.0f) {
                            if (isStopScroll) {
                                return true
                            }
                            return false
                        }
                    }
                }
            }

            // Errors from the detector are logged, and the event is still reported as consumed.
            try {
                /// use gd to continue
                gd.onTouchEvent(event)
            } catch (e: Exception) {
                Log.e("test", e.toString())
            }
            return true
        }
    }

    /**
     * A missing argument or a missing key yields 0, which selects normal mode.
     */
    private fun getAction(): Int = arguments?.getInt(Action) ?: 0
    private fun isPackageMode(): Boolean = getAction() == ACTION_PACKAGE
    private fun isCouponMode(): Boolean = getAction() == ACTION_COUPON
    private fun isNormalMode(): Boolean = getAction() == 0

    /**
     * Without a resolvable product, no layout is inflated. A dialog is shown instead, and its
     * button navigates back.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (productData == null) {
            MaterialDialogBuilder(requireContext())
                .setTitle("線上點餐")
                .setMessage("查無此商品，請重新確認")
                .setPositiveButton(
                    "確定",
                    object : DialogBuilder.OnDialogButtonClick {
                        override fun onClick(dialog: Dialog) {
                            onBackClick()
                            dialog.dismiss()
                        }
                    }
                )
                .show()
            return null
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Sets up the mode-specific layout, the edit prefill, the product content and the touch
     * handling. Position-dependent values are deferred with post until the views are laid out.
     */
    override fun initView(view: View) {
        super.initView(view)
        // Each bare read runs that property's bindView delegate now. onClick handles the ids of
        // these four views.
        ivFavorite
        ivPlus
        ivMinus
        gAddCart

        // Applied first, so setCouponMode and setPackageMode, which set their own titles next,
        // override it in those modes.
        arguments?.getString(KEY_TITLE)?.let {
            setTitleName = it
        }

        // Only these three action values change the section visibility. Any other value keeps the
        // layout defaults.
        if (isCouponMode()) {
            setCouponMode()
        } else if (isPackageMode()) {
            setPackageMode()
        } else if (isNormalMode()) {
            gQuantityTitle?.visibility = View.VISIBLE
            gQuantity?.visibility = View.VISIBLE
            gPackageTitle?.visibility = View.GONE
        }
        // In edit mode, the comment and quantity are restored from the item being edited, and the
        // quantity falls back to 1.
        if (isModify) {
            tvAddCart?.text = "更新購物車"
            edtComment?.setText(StaticData.workOrderItem?.comment ?: "")
            tvQuantity?.text = "${StaticData.workOrderItem?.quantity ?: 1}"
        }
        ivProduct?.let { ivProduct ->
            ivProduct.post {
                imageBaseY = ivProduct.y
                ivProduct.pivotX =(resources.displayMetrics.widthPixels / 4) * 3 - ivProduct.x
                ivProduct.pivotY = 0f
            }
        }

        // Builds every selector before the touch listener and the step positions are set up.
        setProductView()
        svChooice?.isVerticalScrollBarEnabled = false
        svChooice?.setOnTouchListener(customGroupTouchListener)
        // Resets the option list to the top 250 ms later, after the dynamically added selectors
        // have been laid out.
        svChooice?.postDelayed({
            svChooice?.scrollY = 0
        }, 250L)
        // The card's y is read only after layout, and the mid step is derived from it.
        gCustom?.post {
            detectorListener.bottomView = gCustom
            // midY is half the card's laid-out y, e.g. 1200 gives 600.
            detectorListener.midY = gCustom?.let { it.y / 2.0f } ?: 0.0f
            cardViewRadius = gCustom?.radius ?: 0.0f }

        // A top-left pivot makes the name shrink toward its top-left corner during onScrollToMid.
        gName?.post {
            nameBaseY = gName?.y ?: 0.0f
            gName?.pivotX = 0f
            gName?.pivotY = 0f
        }
        tvPrice?.post { priceBaseY = tvPrice?.y ?: 0.0f }

        // Touching the comment box raises the card to the top. Returning false still lets the
        // EditText take focus and handle the touch.
        edtComment?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                isOnTouchUpEdtComment = true
                detectorListener.scrollToTop()
            }
            return@setOnTouchListener false
        }
    }

    /**
     * tvName is already filled by setProductView during initView, so the secondary title copies
     * the product name.
     */
    override fun initEvent() {
        setTitleName2 = tvName?.text.toString()
        enterAnimation()
    }

    /**
     * tvQuantity's text is the only store of the quantity. onClick keeps it between 1 and 99.
     */
    private fun getQuantity(): Int {
        return tvQuantity?.text.toString().toInt()
    }

    /**
     * Visits only the OrderSelectionView children of gChooice and skips any other child view.
     */
    private fun foreachChooiceView(eachWork: (OrderSelectionView) -> Unit) {
        gChooice?.let { gChooice ->
            for (index in 0 until gChooice.getChildCount()) {
                (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                    eachWork.invoke(view)
                }
            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            // The quantity never drops below 1. At 1, a minus press changes nothing and the total
            // is not recomputed.
            R.id.ivMinus -> {
                val quantity = getQuantity()
                if (quantity > 1) {
                    tvQuantity?.text = "${quantity - 1}"
                    calculationTotal()
                }
            }
            // The quantity is capped at 99. Example: pressing plus at 99 leaves the text and the
            // total unchanged.
            R.id.ivPlus -> {
                val quantity = getQuantity()
                if (quantity < 99) {
                    tvQuantity?.text = "${quantity + 1}"
                    calculationTotal()
                }
            }
            // A product that is already a favorite sends "D" (remove, after a confirmation
            // dialog). Otherwise it sends "A".
            R.id.ivFavorite -> {
                productData?.let { productData ->
                    checkFavoriteEvent(
                        status = if (isFavorite) "D" else "A",
                        code = productData.code,
                        type = productData.type
                    )
                }
            }
            // Every selector is checked without stopping early, so all unfinished selectors get
            // isRequireError set at once. Unfinished package-product requirements also block the
            // add without setting that flag.
            R.id.gAddCart -> {
                var isValid = true
                gChooice?.let { gChooice ->
                    (0 until gChooice.getChildCount()).forEach { index ->
                        (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                            view.isRequireError = !view.isFinish()
                            if (!view.isFinish() || !view.isFinishPackageProductRequired()) {
                                isValid = false
                            }
                        }
                    }
                }
                // Raising the card to the top brings the flagged selectors into view before the
                // add is aborted.
                if (!isValid) {
                    detectorListener.scrollToTop()
                    return
                }

                val action = getAction()
                when (action) {
                    // Coupon mode saves into workOrderItem. After a successful save it clears that
                    // item, navigates back and removes the gift entry. isGift must be non-null
                    // here because it is force-unwrapped.
                    ACTION_COUPON -> {
                        if (StaticData.workOrderItem == null) {
                            MaterialDialogBuilder(requireContext())
                                .setTitle("線上點餐")
                                .setMessage("訂餐發生錯誤，請重新再試")
                                .setPositiveButton("確定")
                                .show()
                            return
                        } else if (StaticData.workOrderItem?.let { setInfoToOrderItem(action, it) } == true) {
                            // clear selected item & back to list
                            StaticData.workOrderItem = null
                            onBackClick()
                            StaticData.orderData.removeGift(isGift!!)
                        }
                    }

                    // Package mode needs both the package entry being edited and the parent order
                    // item, because setInfoToOrderItem files the package entry under the parent's
                    // packageItem.
                    ACTION_PACKAGE -> {
                        if (StaticData.packageOrderItem == null || StaticData.workOrderItem == null) {
                            MaterialDialogBuilder(requireContext())
                                .setTitle("線上點餐")
                                .setMessage("訂餐發生錯誤，請重新再試")
                                .setPositiveButton("確定")
                                .show()
                            return
                        } else if (StaticData.packageOrderItem?.let { setInfoToOrderItem(action, it) } == true) {
                            // clear selected item & back to list
                            StaticData.packageOrderItem = null
                            onBackClick()
                        }
                    }

                    else -> {
                        if (StaticData.workOrderItem == null) {
                            MaterialDialogBuilder(requireContext())
                                .setTitle("線上點餐")
                                .setMessage("訂餐發生錯誤，請重新再試")
                                .setPositiveButton("確定")
                                .show()
                            return
                        } else if (StaticData.workOrderItem?.let { setInfoToOrderItem(action, it) } == true) {
                            // clear selected item & back to list
                            StaticData.workOrderItem = null
                            onBackClick()
                        }
                    }
                }
            }
        }
    }
    /**
     * Rebuilds item.orderSelectionItem from the current selectors, then files the item into
     * StaticData by mode. It returns false at the first unfinished selector, leaving the list
     * holding only the entries gathered before it. Otherwise it returns true.
     */
    private fun setInfoToOrderItem(action: Int, item: OrderItem): Boolean {
        // set orderSelectionItem
        item.orderSelectionItem.clear()
        gChooice?.let { gChooice ->
            (0 until gChooice.getChildCount()).forEach { index ->
                (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                    if (!view.isFinish() || !view.isFinishPackageProductRequired()) {
                        return false
                    }
                    // Package slots (itemFlag 4) are not recorded as selections. A slot left on
                    // its default product gets a default entry in
                    // StaticData.workOrderItem.packageItem instead, even when the item being saved
                    // is a different object.
                    if (view.detailInfo.itemFlag == 4) {
                        if (view.isDefaultItem()) {
                            val defaultItem = view.detailInfo.items[view.defaultIndex]
                            StaticData.menuData?.findProductIndex(
                                defaultItem.code,
                                defaultItem.type
                            )?.let { idx ->
                                if (idx > -1) {
                                    // update default product to package item
                                    if (StaticData.workOrderItem == null) {
                                        MaterialDialogBuilder(requireContext())
                                            .setTitle("線上點餐")
                                            .setMessage("訂餐發生錯誤，請重新再試")
                                            .setPositiveButton("確定")
                                            .show()
                                        return false
                                    }
                                    // if not have item set default
                                    StaticData.workOrderItem?.let { workOrderItem ->
                                        val index = workOrderItem.packageItem
                                            .indexOfFirst(OrderItemOptionFilter(view))
                                        // A default entry is added only when no package entry
                                        // matches this slot's filter, so a product the user
                                        // already picked for the slot is kept.
                                        if (index < 0) {
                                            // remove old product
                                            workOrderItem.packageItem
                                                .removeAll(OrderItemOptionFilter(view))
                                            // The entry takes the default item's add-on price and
                                            // the detail list of the matching menu product, so it
                                            // can later be edited like any other product.
                                            workOrderItem.packageItem.add(
                                                OrderItem(
                                                    index = idx,
                                                    name = defaultItem.name,
                                                    code = defaultItem.code,
                                                    type = defaultItem.type,
                                                    price = defaultItem.addPrice,
                                                    optionId = view.detailInfo.optionId,
                                                    isDefault = true,
                                                    menuListDetail = StaticData.menuData!!.product[idx].detail
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    } else if (view.checkedIndex >= 0) {
                        view.detailInfo.let { detail ->
                            val detailItem = detail.items[view.checkedIndex]
                            val orderSelectionItem = OrderSelectionItem(
                                detail.itemFlag,
                                detail.title,
                                detailItem.code,
                                detailItem.type,
                                detailItem.name,
                                view.getAddPrice(),
                                view.checkedIndex,
                                view.isDefaultItem()
                            )
                            item.orderSelectionItem.add(orderSelectionItem)
                        }
                    }
                }
            }
        }
        // set comment
        item.comment = edtComment?.text.toString().replace("\\u0000", "")
        // A package entry replaces any entry matched by OrderItemPackageFilter in the parent's
        // packageItem. Changing the package contents also clears the coupon on the order data.
        if (isPackageMode()) {
            StaticData.workOrderItem?.let { workOrderItem ->
                workOrderItem.packageItem
                    .removeAll(OrderItemPackageFilter(item))
                workOrderItem.packageItem.add(item)
                StaticData.orderData.clearCoupon()
            }
        } else if (!isCouponMode()) {
            // The previous quantity is kept before it is overwritten, so an edit can subtract it
            // from the product total below.
            val quantity = item.quantity
            item.quantity = getQuantity()
            // set OrderItem
            if (isModify) {
                StaticData.orderData.orderItem.removeAt(modifyIndex)
                StaticData.orderData.orderItem.add(modifyIndex, item)
            } else {
                StaticData.orderData.orderItem.add(item)
            }

            // set OrderQuantity
            var productQuantity: OrderQuantity? = null
            for (index in 0 until StaticData.orderData.orderQuantity.size) {
                val orderQuantity = StaticData.orderData.orderQuantity[index]
                if (orderQuantity.code == item.code && orderQuantity.type == item.type) {
                    productQuantity = orderQuantity
                    break
                }
            }
            if (productQuantity != null) {
                if (isModify) {
                    productQuantity.quantity -= quantity
                }
                productQuantity.quantity += item.quantity
                return true
            }
            // When no total exists yet for this product, a new one starts at this item's quantity.
            StaticData.orderData.orderQuantity.add(
                OrderQuantity(
                    item.code,
                    item.type,
                    item.quantity
                )
            )
        } else {
            // In coupon mode with no matching coupon, only the selections and comment are written.
            // Nothing enters the cart, and the method still returns true.
            val couponData = couponData
            if (couponData != null) {
                if (isModify) {
                    StaticData.orderData.orderItem.removeAt(modifyIndex)
                    StaticData.orderData.orderItem.add(modifyIndex, item)
                } else {
                    // remove old coupon data
                    StaticData.orderData.orderItem.removeAll(OrderItemCouponFilter(couponData))
                    StaticData.orderData.orderItem.add(item)
                    // A coupon that is not marked extra also adds its sale product, looked up with
                    // type 1, carrying the coupon's discount and ticket id.
                    if (!couponData.saleIsExtra) {
                        // add unique product
                        StaticData.menuData?.let { menuData ->
                            val index = menuData.findProductIndex(couponData.saleCode, 1)
                            val groupName = menuData.findProductGroupName(couponData.saleCode)
                            // Example: groupName "A" with item name "B" gives "B". An empty
                            // groupName gives "-B", and a groupName equal to "B" gives "B-B".
                            val group = if (groupName.isNotEmpty() && item.name != groupName) {
                                item.name
                            } else {
                                groupName + "-" + item.name
                            }
                            if (index > -1) {

                                val newItem =
                                    menuData.product[index].let { product ->
                                        OrderItem(
                                            index, group,
                                            product.code, product.type, product.price,
                                            menuListDetail = product.detail,
                                            discount = couponData.saleDiscount,
                                            couponId = couponData.ticketId
                                        )
                                    }
                                StaticData.orderData.orderItem.add(newItem)
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Turns menu details into selectors by itemFlag: 1 for group, 2 for toppings, 3 for flavors
     * (only when isShowFlavor is set) and 4 for package slots. Other flags are skipped.
     * setGroupItem calls back into it with isShowFlavor false, so a group product's flavors are
     * never shown.
     */
    @Synchronized
    private fun addDetailView(
        details: List<MenuList.Detail>,
        isShowFlavor: Boolean = false
    ) {
        details.forEach { detail ->
            when (detail.itemFlag) {
                1 -> {
                    // A group with an empty title, no requirement and exactly one item gets no
                    // selector. That item is applied at once as the chosen group.
                    if (detail.title == "" && detail.required == false &&
                        detail.items.size == 1
                    ) {
                        setGroupItem(detail.items.first())
                    } else {
                        gChooice?.addView(generateDetailView(detail))
                    }
                }

                2 -> {
                    addToppingsView(detail)
                }

                3 -> {
                    if (isShowFlavor) {
                        addFlavorView(detail)
                    }
                }

                4 -> {
                    gChooice?.addView(generateDetailView(detail))
                }
            }
        }
        // Only nested builds from setGroupItem scroll back to the top here. The initial build
        // relies on the delayed reset in initView.
        if (!isShowFlavor) {
            svChooice?.scrollTo(0, 0)
        }
    }

    /**
     * Gives the index to preselect when editing. Flag 2 is matched by the first item's code and
     * flags 1 and 3 by title, returning -1 when nothing is found. Flag 4 returns a position in
     * packageItem. It returns 0 for other flags or when there is no workOrderItem.
     */
    private fun getDefaultIndex(detail: MenuList.Detail): Int {
        StaticData.workOrderItem?.let { workOrderItem ->
            when (detail.itemFlag) {
                2 -> {
                    return workOrderItem.orderSelectionItem.find {
                        it.itemFlag == detail.itemFlag && detail.items.isNotEmpty() &&
                                it.code == detail.items.first().code
                    }?.selectIndex ?: -1
                }
                1, 3 -> {
                    return workOrderItem.orderSelectionItem.find {
                        it.itemFlag == detail.itemFlag && it.title == detail.title
                    }?.selectIndex ?: -1
                }
                4 -> {
                    return workOrderItem.packageItem
                        .indexOfFirst { it.optionId == detail.optionId }
                }
                else -> return 0
            }
        }
        return 0
    }

    /**
     * Creates a full-width selector for one detail and wires it to this fragment's selection and
     * package listeners. In edit mode it also restores the saved choice and the
     * package-requirement state.
     */
    private fun generateDetailView(detail: MenuList.Detail): OrderSelectionView {
        val selectionView = OrderSelectionView(requireContext())
        selectionView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        selectionView.setDetailInfo(detail)
        if (isModify) {
            selectionView.isModifyMode = true
            val index = getDefaultIndex(detail)
            // For a package slot, the saved product is found by optionId, and its required group
            // and flavor details are checked against its saved selections.
            if (detail.itemFlag == 4) {
                val item =
                    StaticData.workOrderItem?.packageItem
                        ?.find { it.optionId == detail.optionId }
                if (item != null) {
                    val requiredDetailAry = mutableListOf<MenuList.Detail>()
                    item.menuListDetail.filter { it.required && (it.itemFlag == 3 || it.itemFlag == 1) }
                        .let {
                            requiredDetailAry.addAll(it)
                        }
                    val orderSelectionAry = mutableListOf<OrderSelectionItem>()
                    item.orderSelectionItem.filter { it.itemFlag == 3 || it.itemFlag == 1 }
                        .let {
                            orderSelectionAry.addAll(it)
                        }
                    var isFinish = true
                    if (requiredDetailAry.isNotEmpty()) {
                        var count = 0
                        // Each saved selection adds 1 for every required detail of the same flag
                        // whose items contain its code. Example: two required details, each
                        // matched once, give count 2 equal to size 2, so the slot is finished.
                        for (orderSelection in orderSelectionAry) {
                            requiredDetailAry.forEach { requiredDetail ->
                                if (orderSelection.itemFlag == requiredDetail.itemFlag) {
                                    requiredDetail.items.forEach { detailItem ->
                                        if (orderSelection.code == detailItem.code) {
                                            count++
                                        }
                                    }
                                }
                            }
                        }

                        isFinish = requiredDetailAry.size == count
                    }

                    selectionView.packageProductRequired = isFinish
                    // Preselects the slot item with the saved code and type. The index is -1 when
                    // the saved product is no longer listed.
                    val checkIndex = selectionView.detailInfo.items.indexOfFirst {
                        it.code == item.code &&
                                it.type == item.type
                    }
                    selectionView.setCheckIndex(checkIndex)
                    // Shows the group name when it is non-empty, otherwise the product name.
                    // groupName must not be null here.
                    selectionView.packageProductName = (
                        (if (item.groupName!!.isNotEmpty())
                            item.groupName
                        else
                            item.name)!!
                    )
                    selectionView.packageItemPrice = item.getTotalPrice(false)
                } else {
                    selectionView.setDefault()
                    selectionView.packageProductRequired = true
                }
            } else {
                selectionView.packageProductRequired = true
                selectionView.setCheckIndex(index)
            }
        } else {
            // New items start with package requirements treated as satisfied. Only later edits
            // through updatePackageItem can mark them incomplete.
            selectionView.packageProductRequired = true
        }
        selectionView.onCheckedIndexChangeListener = onCheckedIndexChange
        selectionView.onPackageClickListener = onPackageClickListener
        return selectionView
    }

    /**
     * Switching the group first removes the topping selectors of the previous group. The new group
     * is stored on the package entry or the work item depending on mode, and coupon mode stores
     * nothing. Then the group product's own details are added, and null only clears.
     */
    private fun setGroupItem(item: MenuList.DetailItem?) {
        Log.d(TAG, "setGroupItem: $item")
        toppingView.forEach { gChooice?.removeView(it) }
        toppingView.clear()
        if (item != null) {
            if (isPackageMode()) {
                StaticData.packageOrderItem?.let {
                    it.groupCode = item.code
                    it.groupType = item.type
                    it.groupName = item.name
                }
            } else if (isNormalMode()){
                StaticData.workOrderItem?.let {
                    it.groupCode = item.code
                    it.groupType = item.type
                    it.groupName = item.name
                }
            }
            StaticData.menuData
                ?.findProduct(code = item.code, type = item.type)
                ?.let { groupItem ->
                    Log.d(TAG, "setGroupItem: $groupItem")
                    addDetailView(
                        details = groupItem.detail,
                        isShowFlavor = false
                    )
                }
        }
    }

    /**
     * Tracks topping selectors so the next setGroupItem call can remove them.
     */
    private fun addToppingsView(detail: MenuList.Detail) {
        gChooice?.let { gChooice ->
            generateDetailView(detail).let { view ->
                toppingView.add(view)
                gChooice.addView(view)
            }
        }
    }

    /**
     * Tracks flavor selectors as they are added below the other options.
     */
    private fun addFlavorView(detail: MenuList.Detail) {
        gChooice?.let { gChooice ->
            generateDetailView(detail).let { view ->
                flavorView.add(view)
                gChooice.addView(view)
            }
        }
    }

    /**
     * Removing a favorite asks for confirmation first, and cancelling leaves everything unchanged.
     * Adding one calls the API at once.
     */
    private fun checkFavoriteEvent(status: String, code: String, type: Int) {
        if (status == "D") {
            MaterialDialogBuilder(requireContext())
                .setTitle("移除我的最愛")
                .setMessage("您確定要移除此餐點嗎？")
                .setPositiveButton(
                    "確定",
                    object : DialogBuilder.OnDialogButtonClick {
                        override fun onClick(dialog: Dialog) {
                            callUpdfavoriteProductApi(
                                status = status, code = code, type = type
                            )
                            dialog.dismiss()
                        }
                    }
                )
                .setNegativeButton("取消")
                .show()
        } else {
            callUpdfavoriteProductApi(status = status, code = code, type = type)
        }
    }

    /**
     * Sends status, code and type to Updfavoriteproduct. OrderItemFavoriteCallback receives the
     * status and this fragment.
     */
    private fun callUpdfavoriteProductApi(status: String, code: String, type: Int) {
        ApiCaller(Updfavoriteproduct())
            .setRequest(Updfavoriteproduct.Request(status, code, type))
            .dispatch(OrderItemFavoriteCallback(status, this))
            .work(requireContext())
    }

    /**
     * Only swaps the icon. The isFavorite field is left for the caller to update.
     */
    internal fun setFavoriteView(isFavorite: Boolean) {
        if (isFavorite) {
            ivFavorite?.setImageResource(R.drawable.ic_favorite_selected)
        } else {
            ivFavorite?.setImageResource(R.drawable.ic_favorite)
        }
    }

    /**
     * Re-syncs every package-slot selector with workOrderItem.packageItem when the screen is shown
     * again. It applies the same rules as generateDetailView's edit path: a missing entry resets
     * the slot to its default, and otherwise the checked item, name, price and requirement state
     * are restored.
     */
    private fun updatePackageItem() {
        StaticData.workOrderItem?.let { workOrderItem ->
            val requiredChangeAry = mutableListOf<Boolean>()
            workOrderItem.packageItem.let { packageItem ->
                gChooice?.let { gChooice ->
                    (0 until gChooice.getChildCount()).forEach { index ->
                        (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                            val detailInfo = view.detailInfo
                            if (detailInfo.itemFlag == 4) {
                                val orderItem =
                                    packageItem.find { it.optionId == detailInfo.optionId }
                                if (orderItem == null) {
                                    // reset to default
                                    view.setDefault()
                                    view.packageProductRequired = true
                                } else {
                                    val requiredDetailAry = mutableListOf<MenuList.Detail>()
                                    orderItem.menuListDetail
                                        .filter { it.required && (it.itemFlag == 3 || it.itemFlag == 1) }
                                        .let {
                                            requiredDetailAry.addAll(it)
                                        }
                                    val orderSelectionAry = mutableListOf<OrderSelectionItem>()
                                    orderItem.orderSelectionItem
                                        .filter { it.itemFlag == 3 || it.itemFlag == 1 }.let {
                                            orderSelectionAry.addAll(it)
                                        }

                                    if (requiredDetailAry.isEmpty()) {
                                        view.packageProductRequired = true
                                    } else {
                                        // requiredChangeAry is shared across slots, so it is
                                        // cleared before each slot is counted. Its size plays the
                                        // role of count in generateDetailView.
                                        requiredChangeAry.clear()
                                        for (orderSelection in orderSelectionAry) {
                                            requiredDetailAry.forEach { requiredDetail ->
                                                if (orderSelection.itemFlag == requiredDetail.itemFlag) {
                                                    requiredDetail.items.forEach { detailItem ->
                                                        if (orderSelection.code == detailItem.code) {
                                                            requiredChangeAry.add(true)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        view.packageProductRequired = requiredDetailAry.size == requiredChangeAry.size
                                    }
                                    val checkIndex =
                                        view.detailInfo.items.indexOfFirst { it.code == orderItem.code && it.type == orderItem.type }
                                    view.setCheckIndex(checkIndex)
                                    view.packageProductName = (
                                        (if (orderItem.groupName!!.isNotEmpty())
                                            orderItem.groupName
                                        else
                                            orderItem.name)!!
                                    )
                                    view.packageItemPrice = orderItem.getTotalPrice(false)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the per-unit price by mode. Example in coupon mode: price 120 plus add-ons of 20
     * minus a discount of 50 gives 90. In package mode with type 1, price 30 minus discount 50 is
     * clamped to 0 before an add-on of 15, giving 15. Unknown modes keep the previous value.
     */
    private fun calculationTotal() {
        if (isCouponMode()) {
            eachPrice = productData?.price ?: 0
            gChooice?.let { gChooice ->
                for (index in 0 until gChooice.getChildCount()) {
                    (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                        eachPrice += view.getAddPrice()
                    }
                }
            }
            eachPrice -= StaticData.workOrderItem?.discount ?: 0
        } else if (isPackageMode()) {
            eachPrice = (productData?.price ?: 0) - (StaticData.packageOrderItem?.discount ?: 0)
            if (eachPrice < 0 && productData?.type == 1) {
                eachPrice = 0
            }
            gChooice?.let { gChooice ->
                for (index in 0 until gChooice.getChildCount()) {
                    (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                        eachPrice += view.getAddPrice()
                    }
                }
            }
        } else if (isNormalMode()) {
            eachPrice = productData?.price ?: 0
            gChooice?.let { gChooice ->
                for (index in 0 until gChooice.getChildCount()) {
                    (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                        eachPrice += view.getAddPrice()
                    }
                }
            }
        }
        // A discount larger than the whole price never produces a negative total.
        if (eachPrice < 0) {
            eachPrice = 0
        }
        updateTotalPriceView()
    }
    /**
     * Normal mode multiplies by the quantity, so a unit price of 85 times 3 shows 255. Coupon and
     * package modes show the unit price alone, because their quantity controls are hidden.
     */
    private fun updateTotalPriceView() {
        if (isCouponMode() || isPackageMode()) {
            this.tvTotalPrice?.text = "$ $eachPrice"
        } else if (isNormalMode()) {
            this.tvTotalPrice?.text = "$ ${eachPrice * getQuantity()}"
        }
    }
    /**
     * Uses the mode color when every selector is complete and gray otherwise. This only signals
     * the state; the add-cart click re-validates on its own.
     */
    private fun updateBottomView() {
        if (checkCanAddCart()) {
            if (isCouponMode()) {
                gBottomBar?.setBackgroundResource(R.color.colorMemberTicketBackground)
            } else {
                gBottomBar?.setBackgroundResource(R.color.colorMain)
            }
        } else {
            gBottomBar?.setBackgroundResource(R.color.colorLightGray)
        }
    }

    /**
     * Runs the same completeness test as the add-cart click but flags no errors. It is true when
     * gChooice is null or has no selectors.
     */
    private fun checkCanAddCart(): Boolean {
        gChooice?.let { gChooice ->
            (0 until gChooice.childCount).forEach { index ->
                (gChooice.getChildAt(index) as? OrderSelectionView)?.let { view ->
                    if (!view.isFinish() || !view.isFinishPackageProductRequired()) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Hides the quantity controls, shows the coupon headings from the arguments, and tints the
     * header, bar, divider and main title with the ticket color.
     */
    private fun setCouponMode() {
        gQuantityTitle?.visibility = View.GONE
        gQuantity?.visibility = View.GONE
        gPackageTitle?.visibility = View.VISIBLE
        setHeaderColor(R.color.colorMemberTicketBackground)
        gBottomBar?.setBackgroundResource(R.color.colorMemberTicketBackground)
        line1?.setBackgroundResource(R.color.colorMemberTicketBackground)
        tvMainTitle?.setTextColor(
            resources.getColor(
                R
                    .color.colorMemberTicketBackground, null
            )
        )
        setTitleName = "使用兌換券"

        arguments?.getString(KEY_MAIN_TITLE)?.let { title ->
            tvMainTitle?.text = title
        }
        arguments?.getString(KEY_SEC_TITLE)?.let { title ->
            tvSecTitle?.text = title
        }
    }
    /**
     * Hides the quantity controls, shows the package headings from the arguments and relabels the
     * add button to save changes.
     */
    private fun setPackageMode() {
        setTitleName = "選擇餐點"
        gQuantityTitle?.visibility = View.GONE
        gQuantity?.visibility = View.GONE
        gPackageTitle?.visibility = View.VISIBLE
        tvAddCart?.text = "儲存更改"
        arguments?.getString(KEY_MAIN_TITLE)?.let { title ->
            tvMainTitle?.text = title
        }
        arguments?.getString(KEY_SEC_TITLE)?.let { title ->
            tvSecTitle?.text = title
        }
    }
    /**
     * The product is a favorite when its code and type appear in favoriteData. The image URL is
     * the menu's base URL followed by the product image, falling back to a bundled drawable on
     * error. The initial build includes flavors, then the price and the bar state are set.
     */
    private fun setProductView() {
        productData?.let { productData ->
            isFavorite = (StaticData.favoriteData?.indexOfFirst {
                it.code == productData.code && it.type == productData.type
            } ?: -1) > -1
            setFavoriteView(isFavorite)
            tvName?.text = productData.name
            tvPrice?.text = "$ ${productData.price} 元"
            tvAnnotate?.text = productData.memo
            ivProduct?.let { imgView ->
                Glide.with(imgView)
                    .load((StaticData.menuData?.imgURL ?: "") + productData.img)
                    .error(Glide.with(imgView).load(R.drawable.ic_default_product))
                    .into(imgView)
            }

            addDetailView(productData.detail, true)
            calculationTotal()
            updateBottomView()
        }
    }

    /**
     * Clears the item this screen was editing before navigating back. Package mode clears only the
     * package entry and keeps the parent workOrderItem.
     */
    override fun onBackClick() {
        if (isPackageMode()) {
            StaticData.packageOrderItem = null
        } else {
            StaticData.workOrderItem = null
        }
        super.onBackClick()
    }

    /**
     * Runs when this screen becomes visible again, for example after the package picker closes, so
     * that slot choices, the total and the bar reflect the edited package.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            updatePackageItem()
            calculationTotal()
            updateBottomView()
        }
    }
    /**
     * The image and name slide in from 1000 px to the left over 600 ms. The price appears after a
     * 200 ms delay with its own 400 ms animations. The card rises 500 px, and the root fades in
     * from 0.3 alpha.
     */
    private fun enterAnimation() {
        val animation = TranslateAnimation(-1000f, 0f, 0f, 0f)
        animation.duration = 600L
        animation.repeatCount = 0
        animation.interpolator = DecelerateInterpolator()
        ivProduct?.startAnimation(animation)
        gName?.startAnimation(animation)
        tvPrice?.postDelayed({
            tvPrice?.visibility = View.VISIBLE
            val animation = AlphaAnimation(0.0f, 1.0f)
            animation.duration = 400L
            animation.repeatCount = 0
            tvPrice?.startAnimation(animation)
            val animation2 = TranslateAnimation(-350f, 0f, 250f, 0f)
            animation2.duration = 400L
            animation2.repeatCount = 0
            animation2.interpolator = DecelerateInterpolator()
            tvPrice?.startAnimation(animation2)
        }, 200L)
        val animation3 = TranslateAnimation(0f, 0f, 500f, 0f)
        animation3.duration = 600L
        animation3.repeatCount = 0
        animation3.interpolator = DecelerateInterpolator()
        gCustom?.startAnimation(animation3)
        val animation4 = AlphaAnimation(0.3f, 1.0f)
        animation4.duration = 600L
        animation4.repeatCount = 0
        myRootView?.startAnimation(animation4)
    }
}
