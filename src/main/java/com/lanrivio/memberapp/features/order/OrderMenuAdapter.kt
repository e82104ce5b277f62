/*
 * Shows menu items as list rows with name, image, price and a quantity badge. Each row looks up
 * its count in the shared StaticData.orderData at bind time, so a changed order shows only after
 * rows are rebound, for example by assigning data again. Taps on a row pass the bound item to
 * onItemClickListener.
 */
package com.lanrivio.memberapp.features.order

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.data.OrderQuantity
import com.lanrivio.memberapp.data.StaticData

class OrderMenuAdapter : RecyclerView.Adapter<OrderMenuAdapter.MenuItemViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(data: MenuList.MenuItem)
    }

    var onItemClickListener: OnItemClickListener? = null
    /**
     * Assigning a new list redraws every row through notifyDataSetChanged, since no per-item diff
     * is done.
     */
    var data = listOf<MenuList.MenuItem>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MenuItemViewHolder {
        return MenuItemViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.item_order_menu, viewGroup, false)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(viewHolder: MenuItemViewHolder, position: Int) {
        val item = data[position]

        // Matches on both code and type, so items sharing a code but differing in type keep
        // separate counts; if several entries match, the first one wins.
        val orderQuantity: OrderQuantity? = StaticData.orderData.orderQuantity.firstOrNull { item.code == it.code && item.type == it.type }
        // A missing entry or a zero count hides the badge, and the text is reset to "0" so a
        // recycled holder does not keep the previous row's count.
        if (orderQuantity == null || orderQuantity.quantity == 0) {
            viewHolder.gQuantity.visibility = View.GONE
            viewHolder.tvQuantity.text = "0"
        } else {
            viewHolder.gQuantity.visibility = View.VISIBLE
            viewHolder.tvQuantity.text = orderQuantity.quantity.toString()
        }

        viewHolder.tvProductName.text = item.name
        // The URL is the menu's imgURL followed by item.img; with no menuData only item.img is
        // loaded, and a failed load shows the default product drawable.
        Glide.with(viewHolder.ivProduct)
            .load((StaticData.menuData?.imgURL ?: "") + item.img)
            .error(Glide.with(viewHolder.ivProduct).load(R.drawable.ic_default_product_list))
            .into(viewHolder.ivProduct)
        // The listener is read when the tap happens, so one set after binding still works; while
        // it is null, taps do nothing.
        viewHolder.gItem.setOnClickListener {
            onItemClickListener?.onItemClick(item)
        }

        // These visibilities are set on every bind so recycled views always return to this layout.
        viewHolder.tvPrice.visibility = View.VISIBLE
        viewHolder.ivFavorite.visibility = View.GONE
        viewHolder.ivArrow.visibility = View.VISIBLE
        viewHolder.setPrice(item.price)
    }

    data class MenuItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        val gItem by lazy { view.findViewById<View>(R.id.gItem) }
        val tvProductName by lazy { view.findViewById<TextView>(R.id.tvName) }
        val ivProduct by lazy { view.findViewById<ImageView>(R.id.ivProduct) }
        val tvPrice by lazy { view.findViewById<TextView>(R.id.tvPrice) }
        val ivFavorite by lazy { view.findViewById<ImageView>(R.id.ivFavorite) }
        val ivArrow by lazy { view.findViewById<ImageView>(R.id.ivArrow) }

        val gQuantity by lazy { view.findViewById<View>(R.id.gQuantity) }
        val tvQuantity by lazy { view.findViewById<TextView>(R.id.tvQuantity) }

        fun setPrice(price: Int) {
            // For example, a price of 120 shows "$ 120 元".
            tvPrice.text = "$ ${price} 元"
        }
    }
}
