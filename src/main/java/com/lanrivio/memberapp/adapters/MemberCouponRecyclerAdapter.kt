/*
 * Shows coupon cards in a RecyclerView from one of two sources: member e-tickets (GetETicket) or
 * order tickets (OrderTicket). Whichever update method ran last sets a flag, and both getItemCount
 * and onBindViewHolder read that flag to pick the list. The constructor's itemType sets the row
 * height and, in e-ticket mode, the colours, tag and click handling. Taps are passed to the
 * optional ItemClick. In order-ticket mode, each row's selected state comes from couponUsedList,
 * which updateCouponUsed can replace.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.GetETicket
import com.lanrivio.memberapp.api.OrderTicket
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UseType

/**
 * The code gives itemType 1 and 4 the same clickable styling, tags type 2 with coupon_used and
 * type 3 with coupon_expired, and gives type 4 shorter rows and no extra bottom margin on the last
 * row.
 */
class MemberCouponRecyclerAdapter(private val itemType: Int , var itemClick: ItemClick? = null) : RecyclerView.Adapter<MemberCouponRecyclerAdapter.ViewHolder>() {

    /**
     * Set from the first parent seen in onCreateViewHolder and never changed after that.
     * onBindViewHolder reads it, and RecyclerView always creates a holder before binding one.
     */
    private lateinit var ctx: Context

    /**
     * Selects which list is shown. An update to one list leaves the other list's contents in
     * place.
     */
    private var receiveByOrderTicket = false

    private val ticketData = ArrayList<GetETicket.TicketData>()

    private val orderTicket = ArrayList<OrderTicket.TicketData>()

    /**
     * Prefix put in front of each order ticket's imgUrl when its image is loaded.
     */
    private var imgUrl = ""

    /**
     * The ticketIds shown as selected in order-ticket mode. It is read from StaticData.orderData
     * only when the adapter is built, so later changes there show up only through
     * updateCouponUsed.
     */
    private var couponUsedList: Set<Int> = StaticData.orderData.couponUsedList

    interface ItemClick {
        fun onClick(ticketData: GetETicket.TicketData)
        fun onClickOrderTicket(isSelected: Boolean, ticketData: OrderTicket.TicketData)
    }

    data class MemberCouponItem(
        val ticketCode: String,
        val imgUrl: String,
        val groupName: String,
        val name: String,
        val exchangeAt: String,
        val expiredAt: String,
        val text: String,
        val description: String,
        val type: Int
    )

    /**
     * Each lazy lookup runs findViewById once per holder, on first access, and the result is
     * reused when the holder is rebound.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val group by lazy { view.findViewById<TextView>(R.id.group) }
        val name by lazy { view.findViewById<TextView>(R.id.name) }
        val expiredTime by lazy { view.findViewById<TextView>(R.id.expired_time) }
        val description by lazy { view.findViewById<TextView>(R.id.description) }
        val tag by lazy { view.findViewById<TextView>(R.id.tag) }
        val parentLayout by lazy { view.findViewById<LinearLayout>(R.id.parent_layout) }
        val itemLayout by lazy { view.findViewById<LinearLayout>(R.id.item_layout) }
        val image by lazy { view.findViewById<ImageView>(R.id.image) }
        val useType by lazy { view.findViewById<TextView>(R.id.useType) }
        val noUseText by lazy { view.findViewById<TextView>(R.id.noUseText) }
        val status by lazy { view.findViewById<TextView>(R.id.status) }
    }

    /**
     * Switches to e-ticket mode and copies the given elements into the adapter's own list, so
     * later changes to the caller's list do not affect the rows until the next update.
     */
    fun updateData(ticketData: List<GetETicket.TicketData>) {
        receiveByOrderTicket = false

        this.ticketData.clear()

        for (ticket in ticketData) {
            this.ticketData.add(ticket)
        }

        notifyDataSetChanged()
    }

    /**
     * A null list leaves order-ticket mode with no rows. The prefix is stored either way.
     */
    fun updateOrderTicketData(imgUrl: String, ticketData: List<OrderTicket.TicketData>?) {
        receiveByOrderTicket = true

        orderTicket.clear()

        this.imgUrl = imgUrl

        if (ticketData != null) {
            for (data in ticketData) {
                orderTicket.add(data)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * The view type argument is ignored, so every row inflates the same layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, p1: Int): ViewHolder {

        if (!this::ctx.isInitialized) {
            ctx = viewGroup.context
        }

        val view = LayoutInflater.from(ctx).inflate(R.layout.item_member_coupon, viewGroup, false)
        view.layoutParams.also {
            // Rows are a fraction of the screen height. On a 1920 px screen, type 4 rows are 1920
            // / 7 = 274 px (integer division) and all others are 320 px.
            if (itemType == 4) it.height = ctx.resources.displayMetrics.heightPixels / 7
            else it.height = ctx.resources.displayMetrics.heightPixels / 6
            view.layoutParams = it
        }
        return ViewHolder(view)
    }

    /**
     * Replaces the selection set and rebinds every row, which refreshes the borders, tags and
     * click payloads.
     */
    fun updateCouponUsed(couponUsedList: Set<Int>) {
        this.couponUsedList = couponUsedList
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        if (receiveByOrderTicket) return orderTicket.size
        return ticketData.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Holders are recycled, so every visibility change below is set both ways to clear what
        // the previous item left behind.
        if (!receiveByOrderTicket) {
            ticketData[position].also { ticket ->
                viewHolder.name.text = ticket.name
                if (ticket.text.isNullOrEmpty()) viewHolder.description.visibility = View.GONE
                else viewHolder.description.also { it.visibility = View.VISIBLE }.text = ticket.text
                viewHolder.group.text = ticket.groupName
                Glide.with(ctx).load(ticket.imgUrl).into(viewHolder.image)

                // Only types 1 and 4 attach a click listener here.
                when (itemType) {
                    1, 4 -> {
                        viewHolder.also {
                            it.parentLayout.setOnClickListener { itemClick?.onClick(ticket) }
                            it.tag.visibility = View.GONE
                            it.group.setTextColor(ContextCompat.getColor(ctx, R.color.colorMemberTicketBackground))
                            it.description.setTextColor(ContextCompat.getColor(ctx, R.color.colorMemberTicketBackground))
                            // getDateSlash turns an 8-character value such as "12345678" into
                            // "1234/56/78".
                            it.expiredTime.text = "使用期限：${getDateSlash(ticket.expiredEndAt)}"
                        }
                    }
                    2 -> {
                        viewHolder.also {
                            it.tag.visibility = View.VISIBLE
                            it.tag.text = ctx.getString(R.string.coupon_used)
                            it.group.setTextColor(ContextCompat.getColor(ctx, R.color.colorTextGray))
                            it.description.setTextColor(ContextCompat.getColor(ctx, R.color.colorTextGray))
                            it.expiredTime.text =  ctx.getString(R.string.coupon_change_date) + getDateSlash(ticket.exchangeAt)
                        }
                    }
                    3 -> {
                        viewHolder.also {
                            it.tag.visibility = View.VISIBLE
                            it.tag.text = ctx.getString(R.string.coupon_expired)
                            it.group.setTextColor(ContextCompat.getColor(ctx, R.color.colorTextGray))
                            it.description.setTextColor(ContextCompat.getColor(ctx, R.color.colorTextGray))
                            // A null end date blanks the line. Without this check the label would
                            // still show, because getDateSlash returns "" for null.
                            it.expiredTime.text = if (ticket.expiredEndAt != null) "使用期限：${getDateSlash(ticket.expiredEndAt)}" else ""
                        }
                    }
                }

                // Matches the ticket's useType code against the enum entries. No match, or a null
                // code, hides the label with INVISIBLE, which keeps its space in the layout.
                when (UseType.values().firstOrNull() { it.useType == ticket.useType }) {
                    UseType.線上專用 -> viewHolder.useType.also {
                        it.visibility = View.VISIBLE
                        it.text = ctx.getString(R.string.online_order)
                        it.setBackgroundResource(R.drawable.bg_yellow_6dp)
                    }
                    UseType.線下專用 -> viewHolder.useType.also {
                        it.visibility = View.VISIBLE
                        it.text = ctx.getString(R.string.offline_order)
                        it.setBackgroundResource(R.drawable.bg_green_6dp)
                    }
                    else -> viewHolder.useType.visibility = View.INVISIBLE
                }

                // Tickets that cannot be used show their notUseText. Usable ones hide the text.
                if (!ticket.use) {
                    viewHolder.noUseText.also {
                        it.visibility = View.VISIBLE
                        it.text = ticket.notUseText
                    }
                } else {
                    viewHolder.noUseText.visibility = View.GONE
                }

                (viewHolder.parentLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
                    // The last row gets the list_bottom_margin dimension, or 0 for type 4. Other
                    // rows get 12 dp converted with the system density, for example 12 × 3.0 = 36
                    // px.
                    if (position == itemCount-1) {
                        bottomMargin = if (itemType != 4) viewHolder.view.context.resources.getDimension(R.dimen.list_bottom_margin).toInt() else 0
                    } else {
                        bottomMargin = (12 * Resources.getSystem().displayMetrics.density).toInt()
                    }
                }.let {
                    viewHolder.parentLayout.layoutParams = it
                }

            }
        } else {

            // Order-ticket branch: adds selection state and an enabled/disabled status on top of
            // the shared fields.
            orderTicket[position].also { ticket ->
                viewHolder.name.text = ticket.name
                viewHolder.description.text = ticket.text
                viewHolder.group.text = ticket.groupName
                // The image URL is the stored prefix joined directly to the ticket's imgUrl, with
                // no separator added.
                Glide.with(ctx).load(imgUrl + ticket.imgUrl).into(viewHolder.image)

                // Captured at bind time, so the click reports the state from the last bind.
                // Calling updateCouponUsed rebinds the rows, so the next tap sees the new state.
                val isSelected = couponUsedList.contains(ticket.ticketId)

                viewHolder.also {
                    it.parentLayout.setOnClickListener { itemClick?.onClickOrderTicket(isSelected, ticket) }
                    it.group.setTextColor(ContextCompat.getColor(ctx, R.color.colorMemberTicketBackground))
                    it.description.setTextColor(ContextCompat.getColor(ctx, R.color.colorMemberTicketBackground))
                    it.expiredTime.text = "使用期限：${getDateSlash(ticket.expiredEndAt)}"
                    it.tag.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorMemberTicketBackground))
                }

                if (ticket.isGift) {
                    viewHolder.noUseText.also {
                        it.visibility = View.VISIBLE
                        it.text = ticket.giftText
                    }
                } else {
                    viewHolder.noUseText.visibility = View.GONE
                }

                // Selected rows get an orange border and the tag text. Others get a gray border
                // and no tag.
                if (isSelected) {
                    viewHolder.itemLayout.background = ContextCompat.getDrawable(ctx, R.drawable.rect_list_item_coupon_border_orange)
                    viewHolder.tag.also {
                        it.visibility = View.VISIBLE
                        it.text = "已選取"
                    }
                } else {
                    viewHolder.itemLayout.background = ContextCompat.getDrawable(ctx, R.drawable.rect_list_item_coupon_border_gray)
                    viewHolder.tag.visibility = View.GONE
                }

                // Only status 1 leaves the row fully opaque and enabled. Any other value shows the
                // status label, fades the row to 40% alpha and disables parentLayout, so its click
                // listener does not fire.
                viewHolder.status.visibility = if (ticket.status == 1) View.GONE else View.VISIBLE
                viewHolder.parentLayout.apply {
                    alpha = if (ticket.status == 1) 1.0f else 0.4f
                    isEnabled = ticket.status == 1
                }


                // Null or empty text and group names hide their views instead of leaving empty
                // space.
                if (ticket.text.isNullOrEmpty()) viewHolder.description.visibility = View.GONE
                else viewHolder.description.also { it.visibility = View.VISIBLE }.text = ticket.text
                if (ticket.groupName.isNullOrEmpty()) viewHolder.group.visibility = View.GONE
                else viewHolder.group.also { it.visibility = View.VISIBLE }.text = ticket.groupName
            }
        }
    }

    // Formats an 8-character date like yyyyMMdd as yyyy/MM/dd; other values are returned unchanged.
    private fun getDateSlash(date: String?): String {
        // An IntRange substring includes both ends, so 0..3 takes four characters. Null becomes
        // "", and any length other than 8 is returned unchanged.
        return if (date == null) ""
        else if (date.length == 8) "${date.substring(0..3)}/${date.substring(4..5)}/${date.substring(6..7)}"
        else date
    }
}
