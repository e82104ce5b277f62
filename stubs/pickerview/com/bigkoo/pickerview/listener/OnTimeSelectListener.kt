// Stand-in for Android-PickerView's (com.bigkoo.pickerview) time select listener; written from
// this app's callers, not from the library.
package com.bigkoo.pickerview.listener

import android.view.View
import java.util.Date

/** Called on submit with the chosen date. */
fun interface OnTimeSelectListener {
    fun onTimeSelect(date: Date, v: View)
}
