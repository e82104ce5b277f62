/*
 * Shows coupon exchange entries in a RecyclerView, one row per CouponExchangeItem inflated from
 * item_coupon_exchange. onCreateViewHolder inflates a row, and onBindViewHolder fills it through
 * ViewHolder.setContent. When failType is set, onBindViewHolder then swaps the quantity label for
 * a failure count.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanrivio.memberapp.R

import java.util.ArrayList

class DialogCouponExchangeRecyclerAdapter(val context: Context, val couponItemInfo: ArrayList<CouponExchangeItem>, val failType: Boolean = false) : RecyclerView.Adapter<DialogCouponExchangeRecyclerAdapter.ViewHolder>() {


    data class CouponExchangeItem(val code: String?, val name: String?, val quantity: Int, val exchanged: Int? = null, val text: String? = null)

    override fun getItemCount(): Int {
        return couponItemInfo.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_coupon_exchange, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val couponItem = couponItemInfo[position]
        holder.setContent(couponItem, position)
        // failType is a val fixed for the adapter's life, so every row takes the same branch and
        // recycled holders never need their visibility reset.
        if (failType) {
            holder.count.visibility = View.INVISIBLE
            holder.failCount.visibility = View.VISIBLE
            // The failure count is quantity minus exchanged, so quantity 5 with exchanged 3 shows
            // "失敗 x2"; exchanged must be non-null whenever failType is true, or the !! throws
            // NullPointerException.
            holder.failCount.text = "失敗 x${couponItem.quantity - couponItem.exchanged!!}"
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each lazy lookup runs findViewById once per holder, on first access, and reuses the
         * result on later binds.
         */
        val index: TextView by lazy { view.findViewById<TextView>(R.id.index) }
        val name: TextView by lazy { view.findViewById<TextView>(R.id.name) }
        val description: TextView by lazy { view.findViewById<TextView>(R.id.description) }
        val count: TextView by lazy { view.findViewById<TextView>(R.id.count) }
        val failCount: TextView by lazy { view.findViewById<TextView>(R.id.fail_count) }

        fun setContent(couponItem: CouponExchangeItem, position: Int) {
            // Numbering is 1-based, so position 0 shows "1.".
            index.text = "${position + 1}."
            name.text = couponItem.name
            description.text = couponItem.text
            count.text = "x${couponItem.quantity}"
        }
    }


}
