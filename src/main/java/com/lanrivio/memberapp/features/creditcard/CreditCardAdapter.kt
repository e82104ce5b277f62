/*
 * Shows saved cards in a RecyclerView, one row per card with a logo, bank name, default badge and
 * last four digits, plus one fixed hint row at the end. Each card row sits in a SwipeRevealLayout
 * that uncovers a delete action. The adapter records which row is open so that at most one stays
 * open at a time. Taps on the card body and on the delete action go out through onItemClick and
 * onDeleteClick, with the row position and its data item.
 */
package com.lanrivio.memberapp.features.creditcard

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.CardList

class CreditCardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val SETTING = 0
        private const val FOOTER = 1
    }

    fun interface OnDeleteClickListener {
        fun onDelete(position: Int, info: CardList.Data)
    }

    /**
     * Assigning a new list redraws every row, the footer included, through notifyDataSetChanged.
     */
    var data = listOf<CardList.Data>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var onItemClick: ((position: Int, info: CardList.Data) -> Unit)? = null
    var onDeleteClick: OnDeleteClickListener? = null
    /**
     * The swipe layout the user last opened, or null; every bound row's listener shares it.
     */
    private var openSwipe: SwipeRevealLayout? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The footer is built in code rather than inflated, and setPadding takes raw pixels, so
        // the 40 top padding is not scaled by screen density.
        if (viewType == FOOTER) {
            return object : RecyclerView.ViewHolder(TextView(viewGroup.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                setPadding(0, 40, 0, 0)
                text = "※刪除信用卡請向左滑"
            }) {}
        }

        return CreditCardViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_credit_card, viewGroup, false)
        )
    }

    // The last row is always the swipe hint footer
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            itemCount - 1 -> FOOTER
            else -> SETTING
        }
    }

    /**
     * The extra slot is the footer, so an empty list still shows one row; with three cards the
     * count is 4 and position 3 is the footer.
     */
    override fun getItemCount() = data.size + 1

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is CreditCardViewHolder) {
            // Only positions below data.size get the card view type, since the last position is
            // the footer, so data[position] stays in range.
            val info = data[position]
            viewHolder.view.apply {
                // Type codes 0 to 3 pick specific logos; any other value falls back to the
                // UnionPay logo.
                findViewById<ImageView>(R.id.ivCreditLogo).setImageResource(
                    when (info.type) {
                        0 -> R.drawable.logo_mastercard
                        1 -> R.drawable.logo_visa
                        2 -> R.drawable.logo_jcb
                        3 -> R.drawable.logo_american_express
                        else -> R.drawable.logo_unionpay
                    }
                )
                // A recycled row may still be swiped open from its earlier use; closing it without
                // animation resets it before new data is shown.
                findViewById<SwipeRevealLayout>(R.id.swipe).close(false)
                findViewById<TextView>(R.id.tvBank).text = info.bankName
                findViewById<TextView>(R.id.tvDefault).visibility = if (info.default) View.VISIBLE else View.GONE
                findViewById<TextView>(R.id.tvCardLastFourNum).text = info.lastFour
                findViewById<LinearLayout>(R.id.gCardInfo).setOnClickListener {
                    onItemClick?.invoke(position, info)
                }
                findViewById<TextView>(R.id.tvDel).setOnClickListener {
                    onDeleteClick?.onDelete(position, info)
                }
                findViewById<SwipeRevealLayout>(R.id.swipe).setSwipeListener(object : SwipeRevealLayout.SwipeListener {
                    override fun onOpened(view: SwipeRevealLayout?) {
                        // Opening a different row closes the one open before it, with animation.
                        if (view != null && view != openSwipe) {
                            openSwipe?.close(true)
                        }
                        openSwipe = view
                    }

                    override fun onClosed(view: SwipeRevealLayout?) {
                        // The record is cleared only when the closed row is the tracked one, so a
                        // stale row closing cannot drop a different open row.
                        if (view != null && view == openSwipe) {
                            openSwipe = null
                        }
                    }

                    override fun onSlide(view: SwipeRevealLayout?, slideOffset: Float) {}
                })
            }
        }
    }

    data class CreditCardViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
