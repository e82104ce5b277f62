/*
 * Lists saved credit cards as radio rows in a RecyclerView, with the row at defaultIndex checked
 * and labelled as default. Checking a row's radio moves defaultIndex to that row, and its setter
 * redraws every row so only one stays checked. Tapping a row's card info instead reports the
 * position and card through onItemClick. data, oldIndex and defaultIndex all lead to a full
 * notifyDataSetChanged when set.
 */
package com.lanrivio.memberapp.features.creditcard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.CardList

class RadioCreditCardAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replacing the list redraws every row. An empty list shows no rows.
     */
    var data: List<CardList.Data> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var onItemClick: ((index: Int, data: CardList.Data) -> Unit)? = null
    /**
     * Setting oldIndex also moves defaultIndex to the same value. Later radio checks change only
     * defaultIndex, so oldIndex keeps the value last assigned.
     */
    var oldIndex: Int = 0
        set(value) {
            field = value
            defaultIndex = value
        }
    /**
     * A value outside 0 until data.size leaves no row checked or labelled.
     */
    var defaultIndex: Int = 0
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Reads the position from the radio's tag. Checking row 2 sets defaultIndex = 2, and that
     * redraw clears the previous row.
     */
    private val onCheckedChangeListener  = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        if (isChecked) {
            defaultIndex = buttonView.tag as Int
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The holder holds no view references; every lookup happens in onBindViewHolder.
        return object: RecyclerView.ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.item_radio_credit_card, viewGroup, false)) {

        }
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val creditCardData = data[position]
        viewHolder.itemView.run {
            val radioButton = findViewById<RadioButton>(R.id.radioButton)
            val tvDefault = findViewById<TextView>(R.id.tvDefault)
            val ivCreditLogo = findViewById<ImageView>(R.id.ivCreditLogo)
            val tvBank = findViewById<TextView>(R.id.tvBank)
            val tvCardLastFourNum = findViewById<TextView>(R.id.tvCardLastFourNum)
            val gCardInfo = findViewById<View>(R.id.gCardInfo)
            // Same mapping as the payment dialog: 0 to 3 select specific logos, and any other type
            // shows the UnionPay logo.
            val creditLogo = when (creditCardData.type) {
                0 -> R.drawable.logo_mastercard
                1 -> R.drawable.logo_visa
                2 -> R.drawable.logo_jcb
                3 -> R.drawable.logo_american_express
                else -> R.drawable.logo_unionpay
            }
            // A row's checked state and "default" label come from defaultIndex, not the recycled
            // view's own state. The listener is dropped first, so a recycled row still tagged with
            // its old position does not report this check.
            radioButton.setOnCheckedChangeListener(null)
            radioButton.isChecked = position == defaultIndex
            tvDefault.visibility = if (position == defaultIndex) View.VISIBLE else View.GONE
            // The tag is set on every bind because rows are recycled. The listener depends on it
            // matching the current position.
            radioButton.tag = position
            radioButton.setOnCheckedChangeListener(onCheckedChangeListener)
            ivCreditLogo.setImageResource(creditLogo)
            tvBank.text = creditCardData.bankName
            tvCardLastFourNum.text = creditCardData.lastFour
            // Reports the bound position and card without changing defaultIndex. Only the radio
            // button moves the checked row.
            gCardInfo.setOnClickListener {
                onItemClick?.invoke(position, creditCardData)
            }
        }
    }
}
