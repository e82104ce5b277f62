/*
 * Lists favourite products in a RecyclerView, where each row uses the item_order_menu layout.
 * Assigning data keeps only entries whose exist flag is true and redraws the whole list. Each bind
 * looks up the product by code and type in StaticData.orderData.orderQuantity to show a quantity
 * badge. It also loads the image from the menu image URL prefix plus the product's img. Row taps
 * and heart taps are forwarded to two optional listeners, and the heart is always drawn as
 * selected.
 */
package com.lanrivio.memberapp.features.favorite

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.FavoriteProduct
import com.lanrivio.memberapp.data.StaticData

class ProductFavoriteAdapter : RecyclerView.Adapter<ProductFavoriteAdapter.MenuItemViewHolder>() {

    var data: List<FavoriteProduct.Data> = listOf()
        set(value) {
            // For example, three items with one exist = false leave two rows, and positions index
            // this filtered list.
            field = value.filter { it.exist }
            notifyDataSetChanged()
        }
    var onFavoriteClickListener: OnFavoriteClickListener? = null
    var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MenuItemViewHolder = MenuItemViewHolder(
        LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_order_menu, viewGroup, false)
    )

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(viewHolder: MenuItemViewHolder, position: Int) {
        // The click lambdas capture this local, so a listener receives the item bound at that
        // time.
        val data = data[position]
        // Show the quantity of this product already in the current order, if any
        StaticData.orderData.orderQuantity.firstOrNull { data.code == it.code && data.type == it.type }
            .let {
                // A quantity of 0 counts as not ordered. The text is still reset because the
                // holder may be recycled.
                if (it == null || it.quantity == 0) {
                    viewHolder.gQuantity.visibility = View.GONE
                    viewHolder.tvQuantity.text = 0.toString()
                } else {
                    viewHolder.gQuantity.visibility = View.VISIBLE
                    viewHolder.tvQuantity.text = it.quantity.toString()
                }
            }
        viewHolder.tvProductName.text = data.name
        // If menuData is null, the URL is just data.img. A failed load shows the default product
        // drawable.
        Glide.with(viewHolder.ivProduct)
            .load("${StaticData.menuData?.imgURL ?: ""}${data.img}")
            .error(Glide.with(viewHolder.ivProduct).load(R.drawable.ic_default_product_list))
            .into(viewHolder.ivProduct)
        // The listeners are read when the tap happens, so they can be assigned after binding.
        viewHolder.gItem.setOnClickListener { onItemClickListener?.onItemClick(data) }
        viewHolder.ivFavorite.setOnClickListener { onFavoriteClickListener?.onFavoriteClick(data) }
        // The price and arrow are hidden and the heart is reset on every bind, because holders are
        // reused.
        viewHolder.tvPrice.visibility = View.GONE
        viewHolder.ivFavorite.visibility = View.VISIBLE
        viewHolder.ivFavorite.setImageResource(R.drawable.ic_favorite_selected)
        viewHolder.ivArrow.visibility = View.GONE
    }

    data class MenuItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Each lookup runs once per holder, on first access.
         */
        val gItem: View by lazy { view.findViewById(R.id.gItem) }
        val tvProductName: TextView by lazy { view.findViewById(R.id.tvName) }
        val ivProduct: ImageView by lazy { view.findViewById(R.id.ivProduct) }
        val tvPrice: TextView by lazy { view.findViewById(R.id.tvPrice) }
        val ivFavorite: ImageView by lazy { view.findViewById(R.id.ivFavorite) }
        val ivArrow: ImageView by lazy { view.findViewById(R.id.ivArrow) }
        val gQuantity: View by lazy { view.findViewById(R.id.gQuantity) }
        val tvQuantity: TextView by lazy { view.findViewById(R.id.tvQuantity) }
    }
}
