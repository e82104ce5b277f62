/*
 * Shows member profile rows in a RecyclerView, one inflated row per MemberDataItem, with
 * ViewHolder.bind filling the row's contents and onBindViewHolder setting its spacing by position.
 * Tapping a row's edit button passes the item to the EditClick callback and then redraws every
 * row, so whatever the callback changed in the item flags or in isEditing shows up at once. Rows
 * marked editing show EditText fields. When one of those fields gains focus it gets an
 * MTextWatcher that writes typed text back into the same item object, so itemInfoList is changed
 * in place. The mailing-address row opens the shared optionsPickerView when touched instead of
 * showing the keyboard.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.content.res.Resources
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bigkoo.pickerview.view.OptionsPickerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.UserInfo

/**
 *  會員資訊資料 adapter
 */
class MemberDataAdapter(
        private val context: Context,
        val itemInfoList: List<MemberDataItem>,
        var optionsPickerView: OptionsPickerView<String>,
        var isEditing: Boolean= false,
        var editClick: EditClick? = null) :
         RecyclerView.Adapter<MemberDataAdapter.ViewHolder>() {
    /**
     * A row shows its edit button only if its title exactly equals one of these localized strings,
     * so items must carry the same resource text.
     */
    val availableEditingTitle = arrayOf(
            context.getString(R.string.mobile_number),

            context.getString(R.string.password),

            context.getString(R.string.email),

            context.getString(R.string.mailing_address),

            context.getString(R.string.member_delete)

    )


    /**
     * Inflating with parent and attachToRoot false applies the parent's layout params while
     * letting RecyclerView attach the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.member_data, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemInfoList.size
    }

    /**
     * Binds the content first, then sets spacing by position; every margin is assigned on each
     * bind because holders are reused for other positions.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val memberDataItem = itemInfoList[position]
        holder.bind(memberDataItem)

        val dataLayout =  holder.dataLayout
        val layoutParams = dataLayout.layoutParams as ConstraintLayout.LayoutParams
        // The first row's top margin is 5% of the system display width, for example 1080 px wide
        // gives 54 px; every other row gets 0.
        layoutParams.topMargin = if (position == 0) (Resources.getSystem().displayMetrics.widthPixels * 0.05).toInt() else 0
        dataLayout.layoutParams = layoutParams

        val strokeWidth = holder.view.context.resources.getDimension(R.dimen.member_data_border_width).toInt()
        // Padding equal to the border width on left, top and right; the bottom is reset to 0 here
        // on every bind, so a reused holder loses any earlier bottom padding.
        dataLayout.setPadding(strokeWidth,strokeWidth,strokeWidth,0)


        val recyclerLayoutParams = holder.parentLayout.layoutParams as RecyclerView.LayoutParams
        // Only the last row gets list_bottom_margin; the rest are reset to 0.
        recyclerLayoutParams.bottomMargin = if (position == itemInfoList.size - 1 ) holder.view.context.resources.getDimension(R.dimen.list_bottom_margin).toInt() else  0
        // Compares against a literal title string, not a resource, and adds bottom padding only
        // when that row is last.
        if (position == itemInfoList.size - 1 && memberDataItem.title == "密碼")
                holder.dataLayout.setPadding(strokeWidth,strokeWidth,strokeWidth,strokeWidth)

        holder.parentLayout.layoutParams = recyclerLayoutParams

        // The listener captures this bind's position; notifyDataSetChanged then rebinds every row
        // so changed item flags and isEditing are redrawn.
        holder.editButton.setOnClickListener {
            editClick?.onClick(itemInfoList[position])
            notifyDataSetChanged()
        }
    }



    /**
     * Receives the tapped item; the adapter redraws right after it returns.
     */
    interface EditClick {
        fun  onClick(item :MemberDataItem)

    }
    inner class ViewHolder(
        val view: View
    ):RecyclerView.ViewHolder(view) {

        /**
         * Each lazy view lookup runs findViewById once per holder, on first access.
         */
        val title: TextView by lazy {
            view.findViewById(R.id.title)
        }
        val value : TextView by lazy {
            view.findViewById(R.id.value)
        }
        val dataLayout: LinearLayout by lazy {
            view.findViewById(R.id.data_layout)
        }
        val editButton : ImageButton by lazy {
            view.findViewById(R.id.edit_button)
        }

        val editValue : EditText by lazy {
            view.findViewById(R.id.edit_value)
        }
        val editAddress : EditText by lazy {
            view.findViewById(R.id.edit_address)
        }

        val addressLayout : LinearLayout by lazy {
            view.findViewById(R.id.address_layout)
        }
        val address : TextView by lazy {
            view.findViewById(R.id.address)
        }
        val parentLayout : ConstraintLayout by lazy {
            view.findViewById(R.id.parent_layout)
        }
        val framelayout : FrameLayout by lazy {
            view.findViewById(R.id.framelayout)
        }

        /**
         * One field shared by both focus listeners: gaining focus replaces it, and losing focus
         * removes whatever watcher it holds at that moment.
         */
        lateinit var textWatcher : MTextWatcher

        fun bind(item : MemberDataItem) {
            title.text = item.title
            if (item.title == context.getString(R.string.mailing_address)){

                // A mailing-address item with a null address throws here. The summary line reads
                // "city district" and the street goes on its own line.
                value.text = item.address!!.city + " " + item.address!!.district
                address.text = item.address!!.address
                addressLayout.visibility = View.VISIBLE
                editAddress.setText(item.address!!.address)
            }else{
                value.text = item.value
                addressLayout.visibility = View.GONE
            }
            // The edit field starts from the shown text, so the address row edits the "city
            // district" summary.
            editValue.setText(value.text)

            // INVISIBLE, not GONE, so the button keeps its space whether shown or not.
            editButton.visibility = if (availableEditingTitle.contains(item.title) && !isEditing) View.VISIBLE else View.INVISIBLE

            // The delete row gets narrower title weight, a fixed 50 px button and a delete icon;
            // the else branch restores the normal weights (1 : 2) because the holder may be
            // reused.
            if (item.title == context.getString(R.string.member_delete)){
                val layoutParams_tv = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.3f)
                layoutParams_tv.setMargins(0, 0, 0, 5)
                title.layoutParams = layoutParams_tv

                val layoutParams_fl  = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams_fl.setMargins(0, 0, 0, 5)
                framelayout.layoutParams = layoutParams_fl


                val layoutParams_bt = LinearLayout.LayoutParams(50, LinearLayout.LayoutParams.WRAP_CONTENT)
                editButton.layoutParams = layoutParams_bt
                editButton.setImageResource(R.drawable.vector_member_delete)
                title.isSingleLine = true
            }
            else {
                val layoutParams_tv = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                layoutParams_tv.setMargins(1, 1, 1, 1)
                title.layoutParams = layoutParams_tv

                val layoutParams_fl  = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f)
                layoutParams_fl.setMargins(1, 1, 1, 1)
                framelayout.layoutParams = layoutParams_fl

                editButton.setImageResource(R.drawable.vector_ic_pencil)
            }
            // An empty title hides the title view entirely.
            title.visibility = if (item.title == "") View.GONE else View.VISIBLE
            // Both edit fields are hidden first on every bind, and the editing branch below shows
            // them again.
            editAddress.visibility = View.GONE
            editValue.visibility = View.INVISIBLE

            if(item.editing) {

                editValue.inputType = keyboardType(item)
                editValue.visibility = View.VISIBLE
                editValue.showSoftInputOnFocus = true
                // Clears any picker touch listener left from an address row this holder showed
                // before.
                editValue.setOnTouchListener(null)
                if (item.title == context.getString(R.string.mailing_address)) {

                    editValue.showSoftInputOnFocus= false
                    editAddress.visibility = View.VISIBLE
                    // Returning false lets the EditText still handle the touch after the picker
                    // opens.
                    editValue.setOnTouchListener { p0, p1 ->
                        optionsPickerView.show()
                        editValue.background = ContextCompat.getDrawable(context, R.drawable.rect_edit_text_bg_upgrade)
                        false
                    }
                    editAddress.inputType = keyboardType(item)
                    // Caps the street field at 100 characters.
                    editAddress.filters += InputFilter.LengthFilter(100)
                }

                // A failed item paints both fields with the error background; typing resets the
                // background in MTextWatcher.
                if (item.fail){
                    editValue.background = ContextCompat.getDrawable(context, R.drawable.rect_edit_text_bg_upgrade_error)
                    editAddress.background = ContextCompat.getDrawable(context, R.drawable.rect_edit_text_bg_upgrade_error)
                }
            }


            // The watcher is attached only while the field has focus, so text set by bind does not
            // write into the item.
            editValue.setOnFocusChangeListener {view, hasFocus ->
                if (hasFocus) {
                    textWatcher = MTextWatcher(editValue, item)
                    editValue.addTextChangedListener(textWatcher)
                } else {
                    editValue.removeTextChangedListener(textWatcher)
                }
            }
            editAddress.setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) {
                    textWatcher = MTextWatcher(editAddress, item)
                    editAddress.addTextChangedListener(textWatcher)
                } else {
                    editAddress.removeTextChangedListener(textWatcher)
                }
            }
        }
        /**
         * Email rows get the email text variation; every other row gets plain text.
         */
        fun keyboardType(item: MemberDataItem): Int {
            if (item.title == context.getString(R.string.email))
                return InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            else
                return InputType.TYPE_CLASS_TEXT
        }
    }
    /**
     * The fields are mutable because binding and typing change the item in place: editing and fail
     * drive the edit UI, and address is needed only for the mailing-address row.
     */
    data class MemberDataItem(var title: String,
                              var value: String?,
                              var address: UserInfo.Address?,
                              var editing: Boolean = false,
                              var fail: Boolean =  false )

    /**
     * An inner class so it can reach the adapter's context for string and drawable lookups.
     */
    inner class MTextWatcher(val editText: EditText, val editItem: MemberDataItem) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        /**
         * Typing writes straight into the bound item. An email row sets value. Any other row's
         * street field sets address.address and throws if address is null, so only email and
         * mailing-address rows should be editable here; its city and district field sets nothing.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            if (editItem.title == context.getString(R.string.email))
                editItem.value = s.toString()
            else if (editText.id == R.id.edit_address)
                editItem.address!!.address = s.toString()

            // Every keystroke restores the normal background, clearing the error look, while
            // item.fail stays as it was.
            editText.background = ContextCompat.getDrawable(context, R.drawable.rect_edit_text_bg_upgrade)
        }

    }
}
