/*
 * Binds a list of coupon records to fixed-height cards in a RecyclerView and lets the user raise
 * or lower a per-coupon count. onBindViewHolder reads each CouponInfo, resets every view it may
 * have changed, and wires the add, minus and card-tap listeners. The add and minus buttons change
 * the count field of the shared CouponInfo object in place, refresh the whole list, and then
 * report through ItemClick. Because counts live on the model objects, the caller's list always
 * reflects the current selection.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.CouponInfo
import com.lanrivio.memberapp.model.UseType

/**
 * itemClick may be null; every callback is invoked with a safe call, so the list still works
 * without a listener.
 */
class CouponRecyclerAdapter(
  val context: Context,
  val couponItemInfo: List<CouponInfo>,
  var itemClick: ItemClick? = null
) : RecyclerView.Adapter<CouponRecyclerAdapter.ViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponRecyclerAdapter.ViewHolder {
    val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
    val layoutParams = view.layoutParams
    // Each card is one sixth of the screen height, e.g. 1920 px tall gives 320 px cards.
    layoutParams.height = (parent.context.resources.displayMetrics.heightPixels / 6)
    view.layoutParams = layoutParams
    return ViewHolder(view)
  }

  override fun getItemCount(): Int {
    return couponItemInfo.size
  }

  override fun onBindViewHolder(holder: CouponRecyclerAdapter.ViewHolder, position: Int) {
    val info = couponItemInfo[position]
    holder.view.setOnClickListener { itemClick?.onInfoClick(info) }
    holder.name.text = info.name
    holder.description.text = "${info.bonus}點${info.text}"
    holder.count.text = info.count.toString()

    // Both labels are hidden first because recycled holders keep the visibility set for an earlier
    // coupon.
    holder.limit.visibility = View.GONE
    holder.finish.visibility = View.GONE
    // For limited coupons exactly one label shows: finish when unUsedCount is 0, otherwise limit;
    // unlimited coupons show neither.
    if (info.limited) {
      holder.limit.visibility = if (info.unUsedCount==0) View.GONE else View.VISIBLE
      holder.finish.visibility = if (info.unUsedCount==0) View.VISIBLE else View.GONE
    }

    // The raw useType value is matched against the enum; a value with no match falls to else, the
    // same as a non-online, non-offline type.
    when (UseType.values().find { it.useType==info.useType }) {
      UseType.線上專用 -> {
        holder.useType.visibility = View.VISIBLE
        holder.useType.text = context.getString(R.string.online_order)
        holder.useType.setBackgroundResource(R.drawable.bg_yellow_6dp)
      }
      UseType.線下專用 -> {
        holder.useType.visibility = View.VISIBLE
        holder.useType.text = context.getString(R.string.offline_order)
        holder.useType.setBackgroundResource(R.drawable.bg_green_6dp)
      }
      else -> {
        // INVISIBLE rather than GONE keeps the label's space, so card layout stays the same across
        // use types.
        holder.useType.visibility = View.INVISIBLE
      }
    }

    // Non-exchangeable coupons show their reason text, disable both buttons and dim the selector
    // to 40 percent.
    if (info.exchange) {
      holder.notExchangeText.visibility = View.INVISIBLE
      holder.countSelect.text = context.getString(R.string.please_select_count)
      holder.minus.isEnabled = true
      holder.add.isEnabled = true
      holder.selectCountLayout.alpha = 1f
    }
    else {
      holder.notExchangeText.visibility = View.VISIBLE
      holder.notExchangeText.text = info.notExchangeText
      holder.countSelect.text = context.getString(R.string.change_later)
      holder.minus.isEnabled = false
      holder.add.isEnabled = false
      holder.selectCountLayout.alpha = 0.4f
    }

    Glide.with(context).load(info.imgUrl).into(holder.image)

    // A count above zero marks the card as selected with the orange border and the selected button
    // background.
    if (info.count > 0) {
      holder.itemLayout.background = context.let { ContextCompat.getDrawable(it, R.drawable.rect_border_orange_w1) }
      holder.selectCountLayout.background = context.let { ContextCompat.getDrawable(it, R.drawable.rect_btn_bg_coupon_selected) }
      holder.description.setTextColor(ContextCompat.getColor(context, R.color.colorTicketSelect))
    } else {
      holder.itemLayout.background = context.let { ContextCompat.getDrawable(it, R.drawable.rect_list_item_coupon_border_gray) }
      holder.selectCountLayout.background = context.let { ContextCompat.getDrawable(it, R.drawable.rect_btn_bg_coupon_deselected) }
      holder.description.setTextColor(ContextCompat.getColor(context, R.color.colorListTextBlue))
    }

    // the final item of the list gets a larger bottom margin, set directly
    // through the layout params of the card
    val cardParams = holder.parentLayout.layoutParams as RecyclerView.LayoutParams
    // does this item in the list represent the final item of the list?
    if (position == this@CouponRecyclerAdapter.couponItemInfo.size - 1) {
      // set the margins for this view
      cardParams.bottomMargin = holder.view.context.resources.getDimension(R.dimen.list_bottom_margin).toInt()
    } else {
      // regular bottom margin for the other cards
      cardParams.bottomMargin = (12.5 * Resources.getSystem().displayMetrics.density).toInt()
    }
    // apply the new layout params to this card's layout
    holder.parentLayout.layoutParams = cardParams

    // The count cap depends on the limited flag: unlimited coupons go up to 9, limited ones only
    // from 0 to 1 and only while unUsedCount is above 0. For example, a limited coupon with
    // unUsedCount 3 moves from 0 to 1, and further taps do nothing.
    holder.add.setOnClickListener {
      // The full-list refresh rebinds every row, so the new count, border and colours appear
      // before the listener hears of the change.
      if ((info.count < 9 && !info.limited) || (info.limited && info.count < 1 && info.unUsedCount > 0)) {
        info.count++
        this.notifyDataSetChanged()
        itemClick?.onAddClick(info)
      }
    }
    holder.minus.setOnClickListener {
      // The count never goes below 0; a tap at 0 neither refreshes nor calls onMinusClick.
      if (info.count > 0) {
        info.count--
        this.notifyDataSetChanged()
        itemClick?.onMinusClick(info)
      }
    }
  }

  /**
   * Each view is looked up with findViewById on its first access and cached for the life of the
   * holder.
   */
  class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val name by lazy { view.findViewById<TextView>(R.id.name) }
    val expiredTime by lazy { view.findViewById<TextView>(R.id.expired_time) }
    val description by lazy { view.findViewById<TextView>(R.id.description) }
    val count by lazy { view.findViewById<TextView>(R.id.count) }
    val parentLayout by lazy { view.findViewById<LinearLayout>(R.id.parent_layout) }
    val itemLayout by lazy { view.findViewById<LinearLayout>(R.id.item_layout) }
    val selectCountLayout by lazy { view.findViewById<LinearLayout>(R.id.select_layout) }
    val image by lazy { view.findViewById<ImageView>(R.id.image) }
    val add by lazy { view.findViewById<ImageButton>(R.id.add) }
    val minus by lazy { view.findViewById<ImageButton>(R.id.minus) }
    val limit by lazy { view.findViewById<TextView>(R.id.limit) }
    val finish by lazy { view.findViewById<TextView>(R.id.finish) }
    val useType by lazy { view.findViewById<TextView>(R.id.use_type) }
    val notExchangeText by lazy { view.findViewById<TextView>(R.id.notExchangeText) }
    val countSelect by lazy { view.findViewById<TextView>(R.id.count_select) }
  }

  /**
   * onAddClick and onMinusClick receive the item after its count has already changed; onInfoClick
   * fires on a tap anywhere on the card.
   */
  interface ItemClick {
    fun onAddClick(item: CouponInfo)
    fun onMinusClick(item: CouponInfo)
    fun onInfoClick(item: CouponInfo)
  }
}
