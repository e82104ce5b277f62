/*
 * Shows MemberActiveItem records as RecyclerView rows inflated from item_member_active, and sets
 * each row's height from the screen height when its holder is created. Binding fills in the title,
 * date, point label and finished marker, shows the extra count line only for items whose id is 2,
 * and gives the last row a larger bottom margin. Row taps go to the optional itemClick callback
 * with that row's item. updateData swaps in a whole new list and redraws every row.
 */
package com.lanrivio.memberapp.adapters

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import java.text.NumberFormat

class MemberActiveRecyclerAdapter(
    var itemInfoList: List<MemberActiveItem>,
    var itemClick: ItemClick? = null
) : RecyclerView.Adapter<MemberActiveRecyclerAdapter.ViewHolder>() {
    /**
     * Receives row taps; it gets the MemberActiveItem that was bound to the row most recently.
     */
    interface ItemClick {
        fun onClick(itemInfo: MemberActiveItem)
    }

    /**
     * refMaxCount and refCurrentCount default to 0 and are only displayed when id is 2.
     */
    data class MemberActiveItem(val id: Int, val title: String, val date: String, val isFinished: Boolean, val point: Int,
                                val text: String, val refMaxCount: Int = 0,val refCurrentCount: Int = 0)


    /**
     * Each lookup is lazy, so findViewById runs once per holder on first access and the result is
     * reused on every later rebind.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val title by lazy {
            view.findViewById<TextView>(R.id.text_title)
        }

        val date by lazy {
            view.findViewById<TextView>(R.id.text_date)
        }

        val activeFinish by lazy {
            view.findViewById<TextView>(R.id.active_finish)
        }

        val description by lazy {
            view.findViewById<TextView>(R.id.text_description)
        }

        val point by lazy {
            view.findViewById<TextView>(R.id.text_point)
        }

        val parentLayout by lazy {
            view.findViewById<ConstraintLayout>(R.id.parent_layout)
        }

        val tvSP by lazy {
            view.findViewById<TextView>(R.id.tvSP)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_member_active, parent, false)

        // Item height is a fraction of the screen height; shorter screens get a larger fraction
        val params = view.layoutParams
        // Example: a 1600 px tall screen gives 1600 / 5.2 = 307 px per row, while a 2400 px screen
        // gives 2400 / 6 = 400 px.
        if (parent.context.resources.displayMetrics.heightPixels < 1800) {
            params.height = (parent.context.resources.displayMetrics.heightPixels / 5.2).toInt()
        } else {
            params.height = parent.context.resources.displayMetrics.heightPixels / 6
        }
        view.layoutParams = params
        return ViewHolder(view)
    }

    /**
     * Replaces the list reference and refreshes all rows at once, with no per-item change
     * animations.
     */
    fun updateData(itemInfoList: List<MemberActiveItem>) {
        this.itemInfoList = itemInfoList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return itemInfoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemInfo = itemInfoList[position]
        // The listener is set again on every bind, so a recycled row reports its current item
        // rather than one it showed before.
        holder.parentLayout.setOnClickListener { itemClick?.onClick(itemInfo) }
        holder.date.text = itemInfo.date
        holder.title.text = itemInfo.title
        when(itemInfo.id){
            2 -> {
                holder.tvSP.visibility = View.VISIBLE
                holder.tvSP.text = "已推薦" + itemInfo.refCurrentCount.toString() + "人 / 推薦上限" + itemInfo.refMaxCount.toString() + "人"
            }
            else -> {
                holder.tvSP.visibility = View.GONE
            }
        }
        // The point count is grouped by the default locale, e.g. 12000 becomes 12,000 where commas
        // are the separator.
        holder.point.text = "贈"+ NumberFormat.getNumberInstance().format(itemInfo.point)+"點"
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift.
        holder.activeFinish.visibility = if (itemInfo.isFinished) View.VISIBLE else View.INVISIBLE

        // The last item gets extra bottom space
        val lp = holder.parentLayout.layoutParams as RecyclerView.LayoutParams
        if (position == itemInfoList.size - 1) {
            // The margin is written on every bind because a recycled holder may have been the last
            // row earlier.
            lp.bottomMargin = holder.view.context.resources.getDimension(R.dimen.list_bottom_margin).toInt()
        } else {
            // One density-independent pixel converted with the system density, e.g. 3 px at
            // density 3.0.
            lp.bottomMargin = (1 * Resources.getSystem().displayMetrics.density).toInt()
        }
        holder.parentLayout.layoutParams = lp
    }

}
