// Stand-in for Android-PickerView's (com.bigkoo.pickerview) TimePickerBuilder; written from this
// app's callers, not from the library.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    private var submitText = "確定"
    private var cancelText = "取消"
    private var titleText = ""
    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var labels = arrayOf<String?>("年", "月", "日", "時", "分", "秒")
    private var rangeStart: Calendar? = null
    private var rangeEnd: Calendar? = null
    private var date: Calendar? = null

    fun setSubmitText(text: String): TimePickerBuilder = apply { submitText = text }

    fun setCancelText(text: String): TimePickerBuilder = apply { cancelText = text }

    fun setTitleText(text: String): TimePickerBuilder = apply { titleText = text }

    /** Which of year, month, day, hours, minutes, seconds get a wheel. */
    fun setType(type: BooleanArray): TimePickerBuilder = apply { this.type = type }

    /** The label after each of the six wheels (null: none). */
    fun setLabel(
        year: String?, month: String?, day: String?,
        hours: String?, mins: String?, seconds: String?
    ): TimePickerBuilder = apply { labels = arrayOf(year, month, day, hours, mins, seconds) }

    fun setRangDate(startDate: Calendar?, endDate: Calendar?): TimePickerBuilder = apply {
        rangeStart = startDate?.clone() as Calendar?
        rangeEnd = endDate?.clone() as Calendar?
    }

    fun setDate(date: Calendar?): TimePickerBuilder = apply { this.date = date?.clone() as Calendar? }

    fun build(): TimePickerView = TimePickerView(
        context, listener, titleText, submitText, cancelText, type, labels, rangeStart, rangeEnd, date
    )
}
