// Stand-in for Android-PickerView's (com.bigkoo.pickerview) options select listener; written from
// this app's callers, not from the library.
package com.bigkoo.pickerview.listener

import android.view.View

/** Called on submit with the chosen index at each level (0 for a level that is not shown). */
fun interface OnOptionsSelectListener {
    fun onOptionsSelect(options1: Int, options2: Int, options3: Int, v: View)
}
