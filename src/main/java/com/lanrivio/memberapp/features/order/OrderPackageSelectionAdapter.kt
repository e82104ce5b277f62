/*
 * Shows a vertical list of menu products for picking one item of a package, optionally headed by a
 * "cancel selection" row. Rows are bound from the data list, and assigning that list rebinds
 * everything. When isShowDelete is set, adapter positions are shifted by one, so position 0 is the
 * cancel row and position 1 maps to data[0]. Taps go to an OnItemClickListener, which receives
 * either the data index and product or a delete signal.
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
import com.lanrivio.memberapp.data.StaticData

class OrderPackageSelectionAdapter(
    val isShowDelete: Boolean
) : RecyclerView.Adapter<OrderPackageSelectionAdapter.MenuItemViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * Assigning a new list redraws every row at once through notifyDataSetChanged, with no
     * per-item diff.
     */
    var data: List<MenuList.Product> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): MenuItemViewHolder {
        return LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_order_menu, viewGroup, false)
            .run { MenuItemViewHolder(this) }
    }

    // The first row is the "cancel selection" entry when deleting is allowed
    override fun getItemCount() = (if (isShowDelete) +1 else 0) + data.size

    override fun onBindViewHolder(
        viewHolder: MenuItemViewHolder,
        position: Int
    ) {
        // Index into data: with the cancel row, position 3 reads data[2]. For position 0 pos is
        // -1, but the cancel branch never reads data.
        val pos = if (isShowDelete) position - 1 else position
        // The quantity group is hidden on every row, whether cancel or product.
        viewHolder.gQuantity.visibility = View.GONE
        if (isShowDelete && position == 0) {
            viewHolder.ivProduct.scaleType = ImageView.ScaleType.CENTER
            Glide.with(viewHolder.ivProduct).load(R.drawable.ic_product_cancel).into(viewHolder.ivProduct)
            viewHolder.tvProductName.text = "取消選擇"
            // Price is hidden here and shown again in the product branch, since a recycled holder
            // may arrive from either kind of row.
            viewHolder.tvPrice.visibility = View.GONE
            viewHolder.gItem.setOnClickListener { onItemClickListener?.onDeleteClick() }
        } else {
            val productData = data[pos]
            // An empty img falls back to the bundled drawable. Otherwise the path is appended to
            // the menu's image base URL, or to an empty prefix when no menu is loaded, so Glide
            // gets either a resource id or a string.
            val image = if (productData.img.isEmpty()) R.drawable.ic_default_product
            else "${StaticData.menuData?.imgURL ?: ""}${productData.img}"
            viewHolder.ivProduct.scaleType = ImageView.ScaleType.FIT_CENTER
            viewHolder.tvProductName.text = productData.name
            Glide.with(viewHolder.ivProduct).load(image).into(viewHolder.ivProduct)
            // pos, not position, is passed, so the listener's index points into data rather than
            // into the adapter.
            viewHolder.gItem.setOnClickListener { onItemClickListener?.onItemClick(pos, productData) }
            viewHolder.tvPrice.visibility = View.VISIBLE
            viewHolder.ivFavorite.visibility = View.GONE
            viewHolder.ivArrow.visibility = View.VISIBLE
            viewHolder.setPrice(productData.price)
        }
    }

    /**
     * Each child view is looked up on first access and then kept for the life of the holder.
     */
    data class MenuItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val gItem: View by lazy { view.findViewById(R.id.gItem) }
        val tvProductName: TextView by lazy { view.findViewById(R.id.tvName) }
        val ivProduct: ImageView by lazy { view.findViewById(R.id.ivProduct) }
        val tvPrice: TextView by lazy { view.findViewById(R.id.tvPrice) }
        val ivFavorite: ImageView by lazy { view.findViewById(R.id.ivFavorite) }
        val ivArrow: ImageView by lazy { view.findViewById(R.id.ivArrow) }
        val gQuantity: View by lazy { view.findViewById(R.id.gQuantity) }

        fun setPrice(price: Int) {
            // A price of 120 shows as "$ 120 元".
            tvPrice.text = "$ $price 元"
        }
    }

    interface OnItemClickListener {
        fun onItemClick(dataPosition: Int, data: MenuList.Product)
        fun onDeleteClick()
    }
}
