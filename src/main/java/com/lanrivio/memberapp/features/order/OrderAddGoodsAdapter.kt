/*
 * Lists add-on items (MenuList.PlusItem) in a RecyclerView. Assigning data refreshes the whole
 * list. Each row gets a name-and-price label and an image loaded with Glide, and a tap hands the
 * bound item to the optional ItemClick.
 */
package com.lanrivio.memberapp.features.order

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.data.StaticData

class OrderAddGoodsAdapter(val context: Context, val itemClick: ItemClick? = null) :
    RecyclerView.Adapter<OrderAddGoodsAdapter.ItemViewHolder>() {

    data class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up on first use and then cached per holder.
         */
        val parentLayout by lazy { view.findViewById<CardView>(R.id.parent_layout) }
        val image by lazy { view.findViewById<ImageView>(R.id.image) }
        val text by lazy { view.findViewById<TextView>(R.id.text) }
    }

    interface ItemClick {
        fun onClick(itemInfo: MenuList.PlusItem)
    }

    /**
     * Every assignment calls notifyDataSetChanged, even for an identical list.
     */
    var data: List<MenuList.PlusItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder =
        ItemViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_add_goods, viewGroup, false)
        )

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
        val layoutParams = viewHolder.parentLayout.layoutParams as RecyclerView.LayoutParams

        // Only the last row gets the end margin; other rows reset it to 0 because recycled holders
        // keep the margin from their previous position.
        if (position == data.size - 1) {
            layoutParams.marginEnd = viewHolder.view.context.resources
                .getDimension(R.dimen.list_end_margin).toInt()
        } else {
            layoutParams.marginEnd = 0
        }

        val menuItem = data[position]
        viewHolder.parentLayout.setOnClickListener {
            itemClick?.onClick(menuItem)
        }

        // For example, name Tea and price 30 give "Tea $30".
        viewHolder.text.text = menuItem.name + " $" + menuItem.price

        // The URL is the menu's imgURL prefix plus the item's img, with an empty prefix when
        // menuData is null; a failed load shows the default product drawable.
        Glide.with(context)
            .load((StaticData.menuData?.imgURL ?: "") + menuItem.img)
            .error(Glide.with(context).load(R.drawable.ic_default_product_list))
            .into(viewHolder.image);
    }

}
