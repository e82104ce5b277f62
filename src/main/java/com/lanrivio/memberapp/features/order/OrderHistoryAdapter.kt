/*
 * Shows past orders as cards that expand on tap from a short summary to a full view with meal
 * rows, totals and two action buttons. The adapter binds each HistoryInfo through the holder's
 * setViewData and forwards button taps to the ItemClick callback. openViewPosition and openView
 * record the single expanded card. A tap runs after 300 ms into openMenu or closeView, which
 * animate the card height for 400 ms. animationStart is set on tap and cleared only when an
 * animation ends, so taps in between are ignored.
 */
package com.lanrivio.memberapp.features.order

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.HistoryInfo

/**
 * When itemClick is null, the button taps do nothing.
 */
class OrderHistoryAdapter (
  val context: Context,
  val itemClick: ItemClick? = null
): RecyclerView.Adapter<OrderHistoryAdapter.HistoryItemViewHolder>() {

  /**
   * Receives the order captured when the row was bound, plus which button was tapped.
   */
  interface ItemClick {
    fun onItemClick(historyInfo: HistoryInfo, btnEvent: BtnEvent)
  }

  enum class BtnEvent {
    BtnOrder,
    BtnTakeMeal
  }

  /**
   * Assigning a new list rebinds everything. openViewPosition is not reset, so the same index
   * stays expanded in the new list.
   */
  var orders = listOf<HistoryInfo>()
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  /**
   * Adapter position of the expanded card, or -1 when none. onBindViewHolder reads it to pick the
   * visible layout, so a recycled holder shows the right state.
   */
  var openViewPosition = -1;
  /**
   * Holder that was expanded, kept so it can be collapsed when another card is tapped. It may have
   * been rebound to another row since then, which the viewHolderPosition check in the click
   * handler accounts for.
   */
  var openView: HistoryItemViewHolder? = null

  /**
   * Tap lock set when a tap is accepted and cleared in onAnimationEnd of openMenu or closeView.
   * Taps arriving within about 700 ms (300 ms delay plus 400 ms animation) are dropped.
   */
  var animationStart: Boolean = false

  /**
   * Built from the adapter context and handed to every holder for inflating meal rows.
   */
  private var layoutInflater = LayoutInflater.from(context)

  override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HistoryItemViewHolder {
    val view = LayoutInflater.from(viewGroup.context).inflate(
      R.layout.item_history, viewGroup, false
    )
    return HistoryItemViewHolder(view, layoutInflater)
  }

  override fun getItemCount(): Int {
    return orders.size
  }

  override fun onBindViewHolder(viewHolder: HistoryItemViewHolder, position: Int) {
    val info = orders[position]
    val layoutParams = viewHolder.parentLayout.layoutParams as RecyclerView.LayoutParams
    // Only the last item gets the list's bottom margin
    if (position == orders.size - 1) {
      layoutParams.bottomMargin = viewHolder.view.context.resources.getDimension(R.dimen.list_bottom_margin).toInt()
    } else {
      // A recycled holder may still carry the margin that was set for the last item, so it is
      // reset here.
      layoutParams.bottomMargin = 0
    }
    viewHolder.parentLayout.setLayoutParams(layoutParams)

    // Visibility comes from openViewPosition rather than from holder state, because holders are
    // reused across positions.
    viewHolder.oLayout.visibility = if (openViewPosition == position) View.VISIBLE else View.GONE
    viewHolder.cLayout.visibility = if (openViewPosition == position) View.GONE else View.VISIBLE

    viewHolder.setViewData(info, position)
    // Listeners are reattached on every bind so each one captures this position's info.
    viewHolder.btnOrder.setOnClickListener {
      itemClick?.onItemClick(info, BtnEvent.BtnOrder)
    }
    viewHolder.btn_take_meal.setOnClickListener {
      itemClick?.onItemClick(info, BtnEvent.BtnTakeMeal)
    }
    viewHolder.parentLayout.setOnClickListener {
      if (animationStart) {
        return@setOnClickListener
      }
      animationStart = true

      // Toggle this card; an already expanded card is collapsed first
      Handler().postDelayed( {
        // Here `it` is the tapped card. Tapping the card that is already open collapses it.
        if (openViewPosition == position) {
          openViewPosition = -1;
          openView = null;
          closeView(viewHolder.parentLayout, viewHolder.cLayout, viewHolder.oLayout);
        } else if (openViewPosition != -1) {
          // Another card is open, so this one expands. The old holder is collapsed only if it
          // still shows openViewPosition; if it was rebound to another row, that binding already
          // hid its expanded layout.
          openMenu(it, viewHolder.cLayout, viewHolder.oLayout);
          if (openViewPosition == openView!!.viewHolderPosition) {
            closeView(openView!!.parentLayout, openView!!.cLayout, openView!!.oLayout);
          }
          openViewPosition = position;
          openView = viewHolder;
        } else {
          // No card is open, so this one simply expands.
          openViewPosition = position;
          openMenu(it, viewHolder.cLayout, viewHolder.oLayout);
          openView = viewHolder;
        }
      }, 300)
    }
  }

  private fun openMenu(view: View, closeView: View, openView: View) {
    // Measuring at the card's exact width with unspecified height gives the expanded layout's
    // natural height, even while it is GONE.
    openView.measure(
      View.MeasureSpec.makeMeasureSpec(
        view.width,
        View.MeasureSpec.EXACTLY
      ),
      View.MeasureSpec.makeMeasureSpec(
        0,
        View.MeasureSpec.UNSPECIFIED
      )
    )
    val paramsCompat = view.layoutParams as RecyclerView.LayoutParams
    // The start height is the summary layout's size from the last layout pass. For example, 120 px
    // growing to 480 px over 400 ms.
    val originHeight = closeView.measuredHeight;
    val targetHeight = openView.measuredHeight;
    // Fixing the card height before the expanded layout turns visible keeps the card from jumping
    // to full height on the first frame.
    paramsCompat.height = originHeight
    view.layoutParams = paramsCompat;

    val va = ValueAnimator.ofInt(originHeight, targetHeight)
    va.addUpdateListener { valueAnimator ->
      val value = valueAnimator.animatedValue as Int
      val layoutParams: ViewGroup.LayoutParams = view.layoutParams
      layoutParams.height = value
      view.layoutParams = layoutParams
    }
    va.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) {
        openView.visibility = View.VISIBLE
      }

      override fun onAnimationEnd(animation: Animator) {
        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        // Returning to WRAP_CONTENT lets later content changes size the card normally.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.layoutParams = layoutParams
        animationStart = false
      }

      override fun onAnimationCancel(animation: Animator) {
      }

      override fun onAnimationRepeat(animation: Animator) {
      }

    })
    va.duration = 400
    va.start()
  }

  private fun closeView(view: View, closeView: View, openView: View) {
    val layoutParams = view.getLayoutParams() as RecyclerView.LayoutParams
    // Shrinking starts from the expanded layout's height from its last layout pass.
    val originHeight = openView.getMeasuredHeight()
    layoutParams.height = originHeight

    view.setLayoutParams(layoutParams)

    closeView.measure(
      View.MeasureSpec.makeMeasureSpec(
        view.getWidth(),
        View.MeasureSpec.EXACTLY
      ),
      View.MeasureSpec.makeMeasureSpec(
        0,
        View.MeasureSpec.UNSPECIFIED
      )
    )
    val targetHeight = closeView.getMeasuredHeight()
    val va = ValueAnimator.ofInt(originHeight, targetHeight)
    va.addUpdateListener { valueAnimator ->
      val value = valueAnimator.animatedValue as Int
      val layoutParams: ViewGroup.LayoutParams = view.getLayoutParams()
      layoutParams.height = value
      view.setLayoutParams(layoutParams)
    }
    va.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator) {
        closeView.visibility = View.VISIBLE
        // The fade runs for the same 400 ms as the height animation.
        val alphaAnimation = AlphaAnimation(1f, 0f)
        alphaAnimation.duration = 400
        openView.startAnimation(alphaAnimation)
      }

      override fun onAnimationEnd(animation: Animator) {
        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.layoutParams = layoutParams
        // The expanded layout is hidden only after the shrink ends, so it stays visible while it
        // fades.
        openView.visibility = View.GONE
        animationStart = false
      }

      override fun onAnimationCancel(animation: Animator) {
      }

      override fun onAnimationRepeat(animation: Animator) {
      }

    })
    va.duration = 400
    va.start()
  }

  /**
   * Each view is looked up once per holder by its lazy delegate and then cached.
   */
  data class HistoryItemViewHolder(
    val view: View,
    val layoutInflater: LayoutInflater
  ) : RecyclerView.ViewHolder(view) {

    /**
     * Position last passed to setViewData, compared against openViewPosition to tell whether this
     * holder still shows the expanded row.
     */
    var viewHolderPosition: Int = 0

    val parentLayout: CardView by lazy { view.findViewById(R.id.parent_layout) }
    val cLayout: LinearLayout by lazy { view.findViewById(R.id.close_layout) }
    val cName: TextView by lazy { view.findViewById(R.id.close_store_name) }
    val cCancel: TextView by lazy { view.findViewById(R.id.close_cancel) }
    val cDate: TextView by lazy { view.findViewById(R.id.close_date) }
    val cOrderNumber: TextView by lazy { view.findViewById(R.id.close_order_number) }
    val cPayStatus: TextView by lazy { view.findViewById(R.id.close_pay_status) }
    val tvPayStatus: TextView by lazy { view.findViewById(R.id.tvPayStatus) }
    val cAmount: TextView by lazy { view.findViewById(R.id.close_amount) }
    val oLayout: LinearLayout by lazy { view.findViewById(R.id.open_layout) }
    val oName: TextView by lazy { view.findViewById(R.id.open_store_name) }
    val oCancel: TextView by lazy { view.findViewById(R.id.open_cancel) }
    val oDate: TextView by lazy { view.findViewById(R.id.open_date) }
    val oOrderNumber: TextView by lazy { view.findViewById(R.id.open_order_number) }
    val oTel: TextView by lazy { view.findViewById(R.id.open_tel) }
    val oTin: TextView by lazy { view.findViewById(R.id.open_tin) }
    val layoutTin: LinearLayout by lazy { view.findViewById(R.id.layout_tin) }
    val oGetNumber: TextView by lazy { view.findViewById(R.id.open_get_number) }
    val menu: LinearLayout by lazy { view.findViewById(R.id.menu) }
    val subtotal: TextView by lazy { view.findViewById(R.id.subtotal) }
    val discount: TextView by lazy { view.findViewById(R.id.discount) }
    val discountLayout: LinearLayout by lazy { view.findViewById(R.id.discount_layout) }
    val oAmount: TextView by lazy { view.findViewById(R.id.amount) }
    val btnOrder: Button by lazy { view.findViewById(R.id.btn_order) }
    val btn_take_meal: Button by lazy { view.findViewById(R.id.btn_take_meal) }

    fun setViewData(order: HistoryInfo, position: Int) {
      oTel.text = order.store?.phone
      oName.text = order.store?.name
      oOrderNumber.text = order.ordNo
      // Status 2 hides the cancel marker. INVISIBLE keeps its space, so the row layout does not
      // shift.
      oCancel.visibility = if(order.status == 2) View.INVISIBLE else View.VISIBLE
      subtotal.text = "$ " + order.subtotal
      discount.text = "-$ " + order.discount
      discountLayout.visibility = if(order.discount == 0) View.GONE else View.VISIBLE
      oAmount.text = "$ " + order.totalAmount
      oDate.text = order.takeAt
      oTin.text = order.tin
      // The !! means a null tin throws here. An empty tin hides the whole TIN row.
      if (order.tin!!.isEmpty()) {
        layoutTin.visibility = View.GONE
      } else {
        layoutTin.visibility = View.VISIBLE
      }

      viewHolderPosition = position
      cPayStatus.text = order.payed
      tvPayStatus.text = order.payed
      cName.text = order.store?.name
      // Collapsed card shows only the last four digits of the order number
      cOrderNumber.text = order.ordNo?.let{
        // For example, an order number "0012345678" becomes "5678".
        it.substring(it.length - 4, it.length)
      }
      // The pickup number in the expanded view repeats the same last four characters.
      oGetNumber.text = cOrderNumber.text.toString()
      cCancel.visibility = if (order.status == 2) View.INVISIBLE else View.VISIBLE
      cAmount.text = "$ " + order.totalAmount
      cDate.text = order.takeAt

      // The button is enabled only for storeStatus 0 or 1; any other value disables it.
      btnOrder.isEnabled = (order.storeStatus == 0 || order.storeStatus == 1)
      btn_take_meal.visibility = if (order.foodlocker) View.VISIBLE else View.GONE

      // Rows must be cleared because the holder is recycled; otherwise meal rows from earlier
      // bindings would pile up.
      menu.removeAllViews()
      for(meal in order.meals!!) {
        // parentLayout is passed only to build layout params; the row is not attached to it but
        // added to menu below.
        val mealView = layoutInflater.inflate(R.layout.item_history_order, parentLayout, false)

        val name = mealView.findViewById<TextView>(R.id.name)
        val quantity = mealView.findViewById<TextView>(R.id.quantity)
        val addItems = mealView.findViewById<TextView>(R.id.add_items)
        val memo = mealView.findViewById<TextView>(R.id.memo)
        val price = mealView.findViewById<TextView>(R.id.price)
        val couponUse = mealView.findViewById<LinearLayout>(R.id.layout_coupon_use)

        name.text = meal.name
        quantity.text = "${meal.qty}x"
        // Details are joined with newlines. Each detail name gets "-name" for every combo item
        // and, when showPrice is set, a price suffix. For example, "Fries" with combo "Large" and
        // amount 10 becomes "Fries-Large(+$10)".
        addItems.text = meal.detail.run {

          var result = ""
          for(detail in this) {
            if (result != "") {
              result += "\n"
            }

            var detailName = detail.name
            detail.comboDetail?.let {combo ->
              for(itemCombo in combo) {
                detailName += "-${itemCombo.name}"
              }
            }

            result += "$detailName${if(detail.showPrice) "(+$${detail.amount})" else ""}"
          }

          result
        }
        // A meal with no details yields an empty string, which hides the add-ons row.
        addItems.visibility = if(addItems.text.toString() == "") View.GONE else View.VISIBLE

        memo.text = meal.comment
        memo.visibility = if(meal.comment == "") View.GONE else View.VISIBLE

        price.text = "$ " + meal.totalAmount.toString()

        couponUse.visibility = if (meal.useCoupon) View.VISIBLE else View.GONE

        menu.addView(mealView)
      }
    }
  }
}
