/*
 * Shows notification entries in a RecyclerView, each row holding an image loaded by Glide and a
 * text, with every row a quarter of the screen tall. Tapping a row hands its data to the optional
 * ItemClick callback. The last row gets a different bottom margin so it clears the end of the
 * list.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.NotificationListInfo

class NotificationRecyclerAdapter(val context: Context,
                                  val itemInfoList: List<NotificationListInfo.Data>,
                                  var itemClick: ItemClick? = null
                                        ) : RecyclerView.Adapter<NotificationRecyclerAdapter.ViewHolder>() {
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val llParent: LinearLayout by lazy {
            view.findViewById(R.id.llParent)
        }
        val ivNotification: ImageView by lazy {
            view.findViewById(R.id.ivNotification)
        }
        val tvNotification: TextView by lazy {
            view.findViewById(R.id.tvNotification)
        }
    }

    /**
     * Set through the constructor or the itemClick property; when it is null, taps do nothing.
     */
    interface ItemClick{
        fun onClick(itemInfo: NotificationListInfo.Data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notification,parent,false)
        val layoutParams = view.layoutParams
        // The height comes from the full display, not the parent. For example, a display 1920 px
        // tall gives rows 480 px tall.
        layoutParams.height = parent.context.resources.displayMetrics.heightPixels / 4
        view.layoutParams = layoutParams
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemInfoList.size
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemInfo = itemInfoList[position]
        Glide.with(context).load(itemInfo.imgUrl).into(holder.ivNotification)
        holder.llParent?.setOnClickListener { itemClick?.onClick(itemInfo) }
        holder.tvNotification?.text = itemInfo.text
        val params: RecyclerView.LayoutParams = holder.llParent.layoutParams as RecyclerView.LayoutParams
        // Both branches set the margin because holders are recycled, so a holder once used for the
        // last row must get the normal margin back.
        if (position == itemInfoList.size - 1) {
            params.bottomMargin =
                holder.view.context.resources.getDimension(R.dimen.list_bottom_margin).toInt()
        } else {
            // Converts 15 dp to pixels with the system density. For example, density 2.0 gives 30
            // px.
            params.bottomMargin = (15 * Resources.getSystem().displayMetrics.density).toInt()
        }
        holder.llParent.layoutParams = params
    }
}
