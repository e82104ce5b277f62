/*
 * Builds the option block for one menu detail: a title row with a required marker, one
 * radio-button row per item, and a divider. Package details (itemFlag 4) also get a row with an
 * arrow, a product name, a prompt and a price. setDetailInfo must run before anything reads
 * detail. A checked button reaches the checkedIndex setter, which updates addPrice, resets package
 * fields and notifies the listener. Button tags, radioButtonList and selection share one index
 * space.
 */
package com.lanrivio.memberapp.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MenuList
import kotlin.math.abs
import kotlin.properties.Delegates

// 點餐明細的選項區塊
class OrderSelectionView @JvmOverloads constructor(
    ctx: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(ctx, attr, defStyle) {
    /**
     * Driven from the checkedIndex setter: onCheckedIndexChange fires for every non-negative index
     * stored, and onAllItemUnchecked fires when the index drops below zero and there is no default
     * item.
     */
    interface OnCheckedIndexChangeListener {
        fun onCheckedIndexChange(
            view: OrderSelectionView,
            detail: MenuList.Detail,
            item: MenuList.DetailItem,
            checkedIndex: Int
        )

        fun onAllItemUnchecked(view: OrderSelectionView, detail: MenuList.Detail)
    }

    /**
     * Fired by the arrow image in the package row. isShowDelete is true only for an optional
     * detail that has a checked item.
     */
    interface OnPackageClickListener {
        fun onPackageClick(
            view: OrderSelectionView,
            isShowDelete: Boolean,
            detail: List<MenuList.DetailItem>,
        )
    }

    var onPackageClickListener: OnPackageClickListener? = null
    var onCheckedIndexChangeListener: OnCheckedIndexChangeListener? = null
        set(value) {
            field = value
            // Assigning checkedIndex to itself replays the setter, so a listener attached after
            // the default was checked still receives the current item.
            if (checkedIndex > -1) checkedIndex = checkedIndex
        }

    /**
     * When true, choosing the default item of a package detail keeps packageItemPrice and
     * packageProductName instead of resetting them.
     */
    var isModifyMode = false
    private var addPrice = 0
    var packageItemPrice = 0
        set(value) {
            field = value
            // getAddPrice reads detail, so this setter needs setDetailInfo to have run first.
            tvShowPrice?.text = getShowMoney(getAddPrice())
        }
    private var tvPackageProductName: TextView? = null
    private var tvShowPrice: TextView? = null
    /**
     * Reading this before setDetailInfo throws IllegalStateException.
     */
    private var detail by Delegates.notNull<MenuList.Detail>()
    private val tvTitle by lazy {
        TextView(ctx, attr, defStyle)
    }
    var title = ""
        private set(value) {
            field = value
            tvTitle.text = title
        }
    private val tvRequire by lazy {
        val tvRequire = TextView(ctx, attr, defStyle)
        tvRequire.text = "必填"
        tvRequire.setTextColor(Color.parseColor("#E0E0E0"))
        tvRequire
    }
    private val tvPackRequire by lazy {
        val tvPackRequire = TextView(ctx, attr, defStyle)
        tvPackRequire.text = "請填調味"
        tvPackRequire.setTextColor(Color.RED)
        tvPackRequire
    }
    var packageProductRequired = true
        set(value) {
            field = value
            // A true value counts as complete (see isFinishPackageProductRequired) and hides the
            // red prompt.
            if (value) {
                tvPackRequire.visibility = View.GONE
            } else {
                tvPackRequire.visibility = View.VISIBLE
            }
        }
    var isRequire = true
        private set(value) {
            field = value
            tvRequire.visibility = if (value) View.VISIBLE else View.GONE
        }
    /**
     * Holds one row per item. The selection setter empties and rebuilds it.
     */
    private val gSelection by lazy {
        LinearLayout(ctx, attr, defStyle).apply {
            orientation = LinearLayout.VERTICAL
        }
    }
    private val density by lazy {
        ctx.resources.displayMetrics.density
    }
    /**
     * Truncates toward zero. With a density of 2.0, 5 dp gives 10 px.
     */
    private fun getPX(dp: Float) = (density * dp).toInt()

    /**
     * Index of the last item marked default, because the selection loop overwrites it on each
     * match. It is -1 when no item is marked default.
     */
    var defaultIndex: Int = -1
        private set

    var isRequireError = false
        set(value) {
            field = value
            if (value) {
                tvRequire.setTextColor(Color.RED)
            } else {
                tvRequire.setTextColor(Color.parseColor("#E0E0E0"))
            }
        }

    /**
     * Filled in item order while rows are built, so a list position equals the button's tag and
     * its index in selection.
     */
    private val radioButtonList = mutableListOf<UncheckedableRadioButton>()
    /**
     * Replays the stored index once on the first attach, then removes itself, so later attaches do
     * nothing.
     */
    private val onAttachStateChangeListener = object : OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            if (checkedIndex > -1) checkedIndex = checkedIndex
            v.removeOnAttachStateChangeListener(this)
        }

        override fun onViewDetachedFromWindow(v: View) {
        }
    }

    /**
     * Child order is title row, gSelection, divider. setDetailInfo relies on this order when it
     * inserts the package row.
     */
    init {
        addOnAttachStateChangeListener(onAttachStateChangeListener)
        orientation = VERTICAL
        val gTitleLine = LinearLayout(ctx)
        gTitleLine.orientation = HORIZONTAL
        gTitleLine.addView(tvTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        gTitleLine.addView(tvRequire, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(
            gTitleLine,
            ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = getPX(5f)
                bottomMargin = getPX(5f)
            }
        )
        addView(gSelection, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            View(ctx).apply {
                setBackgroundColor(Color.parseColor("#E0E0E0"))
            },
            ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, getPX(1f)).apply {
                topMargin = getPX(5f)
                bottomMargin = getPX(5f)
            }
        )
    }

    /**
     * For package details a negative packageItemPrice shows as 0, so -10 becomes 0. Other details
     * return the addPrice of the checked item.
     */
    fun getAddPrice() = if (detail.itemFlag == 4) {
        packageItemPrice.let {
            if (it < 0) 0 else it
        }
    } else {
        addPrice
    }

    /**
     * detail is stored first because building the rows and checking the default both read it.
     */
    fun setDetailInfo(detail: MenuList.Detail) {
        this.detail = detail
        title = detail.title
        isRequire = detail.required
        if (detail.itemFlag == 4) {
            // childCount is 3 here, so index 1 places the package row between the title row and
            // gSelection.
            addView(createPackageItemView(detail.items), childCount - 2)
        }

        // Builds the rows and checks the default item, which runs the checkedIndex setter and its
        // listener.
        selection = detail.items
    }

    private val circleSize by lazy {
        getPX(28f)
    }

    val detailInfo get() = detail

    /**
     * Compares against the first item marked default. When no item is checked and none is default,
     * both values are -1 and it returns true.
     */
    private fun isSelectedDefault(): Boolean {
        val checkedIndex = checkedIndex
        val defaultIndex = detail.items.indexOfFirst { it.default }
        return checkedIndex == defaultIndex
    }

    private val onPackageViewClickListener = OnClickListener {
        onPackageClickListener?.onPackageClick(
            this,
            !isRequire && checkedIndex > -1,
            detail.items
        )
    }

    private var defaultPackageProductName = "選擇"
    /**
     * The shown name comes from the first default item, or falls back to "選擇". It is stored as
     * defaultPackageProductName, which later resets restore.
     */
    private fun createPackageItemView(data: List<MenuList.DetailItem>): View {
        val selectedItem = data.firstOrNull { it.default }
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_finder_right)
                    setPadding(getPX(3.5f), 0, getPX(3.5f), 0)
                    setOnClickListener(onPackageViewClickListener)
                }, ViewGroup.MarginLayoutParams(circleSize, circleSize).apply {
                    rightMargin = getPX(4f)
                    leftMargin = getPX(2f)
                }
            )
            addView(
                TextView(context).also {
                    tvPackageProductName = it
                    defaultPackageProductName = selectedItem?.name ?: "選擇"
                    packageProductName = defaultPackageProductName
                }, LayoutParams(
                    0, LayoutParams.WRAP_CONTENT,
                    1f
                )
            )
            addView(
                tvPackRequire,
                LayoutParams(-4, LayoutParams.WRAP_CONTENT).apply {
                    setMargins(5, 0, 15, 0)
                }
            )
            if (detail.showPrice) {
                addView(
                    TextView(context).apply {
                        // tvShowPrice is assigned before the text is set, so a zero price here
                        // renders as "+$ 0".
                        tvShowPrice = this
                        setTextColor(Color.parseColor("#000000"))
                        text = getShowMoney(selectedItem?.addPrice)
                    }, LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    )
                )
            }
        }
    }
    var packageProductName = "選擇"
        set(value) {
            field = value
            tvPackageProductName?.text = value
        }
    /**
     * The tag carries the item's position for onCheckedChangeListener. Hidden rows keep their
     * button in radioButtonList, so setCheckIndex still works on them.
     */
    private fun createSelectionItemView(index: Int, data: MenuList.DetailItem): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                UncheckedableRadioButton(context).apply {
                    this@OrderSelectionView.radioButtonList.add(this)
                    tag = index
                    onCheckedChangeListener = this@OrderSelectionView.onCheckedChangeListener
                }, ViewGroup.MarginLayoutParams(circleSize, circleSize).apply {
                    rightMargin = getPX(5f)
                }
            )
            addView(TextView(context).also {
                it.text = data.name
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            if (detail.showPrice) {
                addView(
                    TextView(context).apply {
                        setTextColor(Color.parseColor("#000000"))
                        text = getShowMoney(data.addPrice)
                    }, LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    )
                )
            }
            // Rows are hidden for the default item of an optional itemFlag 1 detail, and for every
            // item of a package detail, whose choice goes through the package row.
            if (detail.itemFlag == 1 && !detail.required && data.default) {
                visibility = View.GONE
            } else if (detail.itemFlag == 4) {
                visibility = View.GONE
            }
        }
    }

    var selection: List<MenuList.DetailItem> = listOf()
        private set(value) {
            // Clearing first restarts indices at 0, so tags stay aligned with the new list.
            radioButtonList.clear()
            gSelection.removeAllViews()
            defaultIndex = -1
            field = value
            value.forEachIndexed { index, detailItem ->
                if (detailItem.default) defaultIndex = index
                gSelection.addView(
                    createSelectionItemView(index, detailItem),
                    LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                )
            }
            if (defaultIndex > -1) {
                setCheckIndex(defaultIndex)
            }
        }

    fun setDefault() {
        // With no default this stores -1, which takes the unchecked path: the price is zeroed and
        // onAllItemUnchecked fires.
        checkedIndex = defaultIndex
        // The buttons follow, so an item checked before no longer shows as checked.
        setCheckIndex(defaultIndex)
    }

    private val onCheckedChangeListener =
        object : UncheckedableRadioButton.OnCheckedChangeListener {
            override fun onCheckedChange(
                radioButton: UncheckedableRadioButton,
                originIsChecked: Boolean,
                isChecked: Boolean
            ) {
                // Buttons whose tag is not an Int are ignored.
                radioButton.tag.let { it as? Int }?.let { tag ->
                    if (isChecked) {
                        // The index is stored before the other buttons are unchecked. Their
                        // callbacks then find checkedIndex different from their own tag and leave
                        // it alone.
                        checkedIndex = tag
                        radioButtonList.forEach {
                            if (it != radioButton) it.isChecked = false
                        }
                    } else if (originIsChecked && checkedIndex == tag) {
                        // Only the button of the current choice resets the index. Unchecking
                        // buttons that were already off, or the old choice while a new one is
                        // checked, does nothing.
                        checkedIndex = -1
                    }
                }
            }
        }

    /**
     * Unlike isSelectedDefault, this returns false when there is no default item.
     */
    fun isDefaultItem(): Boolean {
        return defaultIndex > -1 && defaultIndex == checkedIndex
    }

    /**
     * An optional detail is always finished. A required one needs an index of 0 or more, so
     * required with -1 gives false.
     */
    fun isFinish() = (isRequire && checkedIndex > -1) or (!isRequire)

    fun isFinishPackageProductRequired() = packageProductRequired

    /**
     * Example with A as default at index 0 and B at index 1: unchecking B stores -1. Because
     * defaultIndex is 0, A is re-checked, its callback stores 0 and notifies the listener, and the
     * field ends at 0.
     */
    var checkedIndex = -1
        private set(value) {
            field = value
            if (value < 0) {
                // With no default to fall back on, the buttons, the price and the package name are
                // all cleared.
                if (defaultIndex == -1) {
                    clearChecked()
                    addPrice = 0
                    onCheckedIndexChangeListener?.onAllItemUnchecked(this, detail)
                    if (detail.itemFlag == 4) {
                        packageItemPrice = 0
                        packageProductName = defaultPackageProductName
                    }
                } else {
                    setCheckIndex(defaultIndex)
                    // When the default is the button being unchecked, its listener does not run
                    // again for the re-check, so the index is set back here.
                    field = defaultIndex
                }
            } else {
                if (detail.itemFlag == 4) {
                    // checkedIndex reads the field just written, so this compares the new value.
                    if(checkedIndex == defaultIndex && !isModifyMode) {
                        packageItemPrice = 0
                        packageProductName = defaultPackageProductName
                    }
                }
                // addPrice is refreshed before the listener runs, so getAddPrice is already
                // current inside the callback.
                addPrice = selection[checkedIndex].addPrice
                onCheckedIndexChangeListener?.onCheckedIndexChange(
                    this,
                    detail,
                    selection[checkedIndex],
                    checkedIndex
                )

            }
        }

    /**
     * detail.items is the same list that was assigned to selection, so the two share indices.
     */
    fun getCheckedInfo() = if (checkedIndex == -1) null else detail.items[checkedIndex]

    fun clearChecked() {
        radioButtonList.forEach { it.isChecked = false }
    }

    /**
     * Any out-of-range index, such as -1 or the list size, clears every button instead of
     * throwing.
     */
    fun setCheckIndex(index: Int) {
        if (index < 0 || index >= radioButtonList.size) {
            clearChecked()
        } else {
            radioButtonList[index].isChecked = true
        }
    }

    /**
     * Examples: null gives "+$ 0", 30 gives "+$ 30", and -20 gives "-$ 20". A value of 0 gives "+$
     * 0" only once tvShowPrice exists, and an empty string otherwise.
     */
    private fun getShowMoney(money: Int?) = when {
        money == null || (money == 0 && tvShowPrice != null) -> "+$ 0"
        money > 0 -> "+$ ${money}"
        money < 0 -> "-$ ${abs(money)}"
        else -> ""
    }

}
