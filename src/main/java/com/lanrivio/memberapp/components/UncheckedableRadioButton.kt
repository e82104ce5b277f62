package com.lanrivio.memberapp.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton

class UncheckedableRadioButton @JvmOverloads constructor(
    ctx: Context, attr: AttributeSet? = null,
    defaultStyle: Int = 0
) : AppCompatRadioButton(ctx, attr) {

    interface OnCheckedChangeListener {
        fun onCheckedChange(
            radioButton: UncheckedableRadioButton,
            originIsChecked: Boolean,
            isChecked: Boolean
        )
    }

    var onCheckedChangeListener: OnCheckedChangeListener? = null
    private var recordIsChecked = isChecked

    init {
        setOnCheckedChangeListener { button, isChecked ->
            onCheckedChangeListener?.onCheckedChange(this, recordIsChecked, isChecked)
            // Kept current however the state changed (a toggle, the group or code), so the next
            // change reports the state it really left.
            recordIsChecked = this.isChecked
        }
        // Sets an explicit, empty click listener.
        setOnClickListener { }
    }

    /**
     * Flips in both directions, so tapping a checked button unchecks it. The prior state is saved
     * first so the listener can report it.
     */
    override fun toggle() {
        recordIsChecked = isChecked
        isChecked = !isChecked
    }

}
