/*
 * Shows coupons in a RecyclerView where the user picks how many of each to redeem.
 * ViewHolder.setContent picks an active or greyed style for each row from isDelete, limited and
 * unUsedCount. onBindViewHolder wires the add, minus and delete buttons: each changes the
 * CouponInfo's count in place, rebinds every row, then calls the optional ItemClick listener. The
 * caller sees the new counts through the same objects it passed in. Row height depends on the view
 * type from getItemViewType, so limited coupons get taller rows.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.CouponInfo
import com.lanrivio.memberapp.util.DateUtil

class CouponChangeRecyclerAdapter(
    val context: Context,
    val couponItemInfo: List<CouponInfo>,
    var itemClick: ItemClick? = null
) : RecyclerView.Adapter<CouponChangeRecyclerAdapter.ViewHolder>() {


    /**
     * The add and minus callbacks run after the adapter has already changed count. onDeleteClick
     * gets the item unchanged.
     */
    interface ItemClick {
        fun onAddClick(couponItem: CouponInfo)
        fun onMinusClick(couponItem: CouponInfo)
        fun onDeleteClick(couponItem: CouponInfo)
    }


    /**
     * Each view is looked up on first access and then cached, so findViewById runs at most once
     * per field per holder.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val parentLayout: ConstraintLayout by lazy {
            view.findViewById<ConstraintLayout>(R.id.parent_layout)
        }

        val name: TextView by lazy {
            view.findViewById<TextView>(R.id.name)
        }

        val date: TextView by lazy {
            view.findViewById<TextView>(R.id.date)
        }

        val description: TextView by lazy {
            view.findViewById<TextView>(R.id.description)
        }

        val group: TextView by lazy {
            view.findViewById<TextView>(R.id.group)
        }

        val count: TextView by lazy {
            view.findViewById<TextView>(R.id.count)
        }

        val limit: TextView by lazy {
            view.findViewById<TextView>(R.id.limit)
        }

        val add: ImageButton by lazy {
            view.findViewById<ImageButton>(R.id.add)
        }

        val minus: ImageButton by lazy {
            view.findViewById<ImageButton>(R.id.minus)
        }

        val delete: ImageButton by lazy {
            view.findViewById<ImageButton>(R.id.delete)
        }

        /**
         * expiredAt must be non-null or the !! throws. It is parsed with format D and shown with
         * format DC after the coupon_change_date label.
         */
        fun setContent(couponItem: CouponInfo) {

            val dateStr = DateUtil.getString(
                DateUtil.getDate(couponItem.expiredAt!!, DateUtil.DateEnum.D),
                DateUtil.DateEnum.DC
            )

            name.text = couponItem.name
            date.text = view.context.getString(R.string.coupon_change_date) + dateStr
            description.text = "${couponItem.bonus}點${couponItem.text}"
            // Reset to GONE first because holders are reused, so a limited row's label must not
            // carry over to an unlimited one.
            limit.visibility = View.GONE
            if (couponItem.limited) {
                limit.visibility = View.VISIBLE
            }

            // Active style needs a coupon that is not deleted and is either unlimited or has at
            // least one unused. For example, a limited coupon with unUsedCount 0 is greyed with
            // coupon_empty. A deleted coupon always shows coupon_expired, whatever its other
            // fields.
            if (!couponItem.isDelete && (!couponItem.limited || couponItem.unUsedCount >= 1)) {
                group.text = couponItem.groupName
                group.background =
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.rect_border_orange_w1
                    )
                group.setTextColor(ContextCompat.getColor(view.context, R.color.colorMain))
                minus.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorMain))
                add.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorMain))
                name.setTextColor(ContextCompat.getColor(view.context, R.color.colorTextLightGray))
                date.setTextColor(ContextCompat.getColor(view.context, R.color.colorTextLightGray))
                description.setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.colorTicketSelect
                    )
                )
            } else {
                group.background =
                    ContextCompat.getDrawable(
                        view.context,
                        R.drawable.rect_border_gray_80_w1
                    )
                group.text = if (couponItem.isDelete) {
                    view.context.getString(R.string.coupon_expired)
                } else {
                    view.context.getString(R.string.coupon_empty)
                }
                group.setTextColor(ContextCompat.getColor(view.context, R.color.colorEditDefaultHint))
                minus.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorEditDefaultHint))
                add.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorEditDefaultHint))
                name.setTextColor(ContextCompat.getColor(view.context, R.color.colorEditDefaultHint))
                date.setTextColor(ContextCompat.getColor(view.context, R.color.colorEditDefaultHint))
                description.setTextColor(ContextCompat.getColor(view.context, R.color.colorEditDefaultHint))
            }
            // Set outside both branches so greyed rows still show their count.
            count.text = couponItem.count.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_coupon_change, parent, false)

        var lp: ViewGroup.LayoutParams = view.layoutParams

        // Limited rows (type 0) are taller. On a 1600 px screen the height is 1600 / 5.2 = 307 for
        // type 0 and 1600 / 6 = 266 for type 1. On a 2400 px screen it is 400 for type 0 and 342
        // for type 1.
        if (viewType == 0) {
            lp.height =
                if (parent.context.resources.displayMetrics.heightPixels < 1800) (parent.context.resources.displayMetrics.heightPixels / 5.2).toInt()
                else parent.context.resources.displayMetrics.heightPixels / 6
        } else {
            lp.height =
                if (parent.context.resources.displayMetrics.heightPixels < 1800) parent.context.resources.displayMetrics.heightPixels / 6
                else parent.context.resources.displayMetrics.heightPixels / 7
        }

        view.setLayoutParams(lp)

        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        return couponItemInfo.size
    }

    /**
     * Limited coupons map to type 0 and the rest to type 1, which drives row height in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = couponItemInfo[position]

        if (!item.limited) {
            return 1
        }

        return 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = couponItemInfo[position]

        holder.setContent(item)

        var params = holder.parentLayout.layoutParams as RecyclerView.LayoutParams
        // The last row gets no bottom margin. Every other row gets a 1 dp gap, using the system
        // display density.
        if (position == couponItemInfo.size - 1) params.bottomMargin = 0
        else {
            params.bottomMargin = (1 * Resources.getSystem().displayMetrics.density).toInt()
        }

        holder.parentLayout.setLayoutParams(params)


        holder.add.setOnClickListener {
            // Unlimited coupons go up to 9. Limited ones go up to 1, and only while unUsedCount >
            // 0. Deleted coupons never change. For example, an unlimited coupon at 8 becomes 9,
            // and the next tap is ignored.
            if (((item.count < 9 && !item.limited) || (item.count < 1 && item.limited && item.unUsedCount > 0)) && !item.isDelete) {
                item.count = item.count + 1
                // Rebinds every row, so the new count shows and the listeners are set again. The
                // callback then sees the updated count.
                notifyDataSetChanged()
                itemClick?.onAddClick(item)
            }
        }

        holder.minus.setOnClickListener {
            // The count never drops below 0. A limited coupon with no unused left cannot be
            // lowered, even if its count is above 0.
            if (item.count > 0 && !item.isDelete && ((item.limited && item.unUsedCount > 0) || (!item.limited))) {
                item.count = item.count - 1
                notifyDataSetChanged()
                itemClick?.onMinusClick(item)
            }
        }

        // Forwarded without checking isDelete or count.
        holder.delete.setOnClickListener {
            itemClick?.onDeleteClick(item)
        }
    }
}
