/*
 * Binds bonus-history entries to list rows, one row per BonusHistoryInfo, and sizes each row to a
 * fixed share of the screen height. The pager adapter replaces itemInfoList and calls
 * notifyDataSetChanged. After that, onBindViewHolder formats each entry's date, type, signed point
 * amount and text.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.BonusHistoryInfo
import com.lanrivio.memberapp.util.DateUtil
import java.text.NumberFormat

class MemberPointRecyclerAdapter(val context: Context, var itemInfoList: List<BonusHistoryInfo>,  var itemClick: ItemClick? = null) : RecyclerView.Adapter<MemberPointRecyclerAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberPointRecyclerAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_member_point, parent, false)
        // Row height is one ninth of the screen height in pixels, e.g. 1920 / 9 = 213 px after
        // integer division.
        val newHeight = parent.context.resources.displayMetrics.heightPixels / 9
        val layoutParams = view.layoutParams
        layoutParams.height = newHeight
        view.layoutParams = layoutParams

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemInfoList.size
    }

    override fun onBindViewHolder(holder: MemberPointRecyclerAdapter.ViewHolder, position: Int) {
        val item = itemInfoList[position]

        // Reparses consumedAt from the DT pattern and reformats it with DCWithTC2.
        val date = DateUtil.getFormatString(item.consumedAt, DateUtil.DateEnum.DT, DateUtil.DateEnum.DCWithTC2)

        holder.date.text = date
        holder.group.text = item.typeName

        // Positive amounts show blue with an explicit plus sign. Zero and negative amounts show
        // red, and a negative number already carries its minus sign from NumberFormat, e.g. -200
        // becomes -200點.
        if(item.bonus > 0){
            holder.point.setTextColor(ContextCompat.getColor(context, R.color.colorListTextBlue))
            holder.point.text = "+"+ NumberFormat.getNumberInstance().format(item.bonus)+"點"
        }else{
            holder.point.setTextColor(ContextCompat.getColor(context, R.color.colorListTextRed))
            holder.point.text = NumberFormat.getNumberInstance().format(item.bonus)+"點"
        }

        holder.description.text = item.text

        val layoutParams = holder.parentLayout.layoutParams as RecyclerView.LayoutParams
        // Only the last row gets the larger list_bottom_margin; every other row gets a 1 dp gap
        // converted with the system density, e.g. density 3.0 gives 3 px. Both branches assign the
        // margin because recycled holders keep the value from their previous position.
        if (position == itemInfoList.size - 1) {
            layoutParams.bottomMargin = holder.view.context.resources
                .getDimension(R.dimen.list_bottom_margin).toInt()
        } else {
            layoutParams.bottomMargin = (1 * Resources.getSystem().displayMetrics.density).toInt()
        }
        holder.parentLayout.layoutParams = layoutParams
    }
    data class MemberPointItem(
        val date: String,
        val group: String,
        val point: Int,
        val text: String
    )

    /**
     * Each view is looked up once on first access and then cached by lazy.
     */
    class ViewHolder (val view: View): RecyclerView.ViewHolder(view) {
        val date: TextView by lazy { view.findViewById<TextView>(R.id.text_date) }
        val group: TextView by lazy { view.findViewById<TextView>(R.id.text_group) }
        val description: TextView by lazy { view.findViewById<TextView>(R.id.text_description) }
        val point: TextView by lazy { view.findViewById<TextView>(R.id.text_point) }
        val parentLayout: ConstraintLayout by lazy { view.findViewById<ConstraintLayout>(R.id.parent_layout) }
    }

    interface ItemClick{
        fun onClick()
    }
}
