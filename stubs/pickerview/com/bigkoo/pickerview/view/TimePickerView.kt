// Stand-in for Android-PickerView's (com.bigkoo.pickerview) TimePickerView; written from this
// app's callers, not from the library.
package com.bigkoo.pickerview.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

/**
 * Wheels for year, month, day, hour, minute and second, each shown when its flag in the type is
 * set and followed by its label. The choice is kept inside the range; submit hands the chosen
 * Date to the listener (fields not shown keep the starting date's values).
 */
class TimePickerView internal constructor(
    context: Context,
    private val listener: OnTimeSelectListener,
    titleText: String,
    submitText: String,
    cancelText: String,
    type: BooleanArray,
    labels: Array<String?>,
    rangeStart: Calendar?,
    rangeEnd: Calendar?,
    date: Calendar?
) : BasePickerView(context, titleText, submitText, cancelText) {

    private val fields = intArrayOf(
        Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
    )
    private val start: Calendar = rangeStart ?: Calendar.getInstance().apply { set(1900, 0, 1, 0, 0, 0) }
    private val end: Calendar = rangeEnd ?: Calendar.getInstance().apply { set(2100, 11, 31, 23, 59, 59) }
    private val values = IntArray(6)
    private val wheels = arrayOfNulls<NumberPicker>(6)

    init {
        val initial = date ?: Calendar.getInstance()
        for (i in 0 until 6) values[i] = initial.get(fields[i])
        for (i in 0 until 6) {
            if (type.getOrElse(i) { false }) {
                val wheel = newWheel()
                if (i == 1) wheel.setFormatter { (it + 1).toString() }
                wheel.setOnValueChangedListener { _, _, _ ->
                    readWheels()
                    refreshWheels()
                }
                wheels[i] = wheel
                wheelRow.addView(wheel)
                labels.getOrNull(i)?.let { label ->
                    wheelRow.addView(TextView(context).apply {
                        text = label
                        gravity = Gravity.CENTER
                        setPadding(0, 0, dp(8), 0)
                    })
                }
            }
        }
    }

    private fun readWheels() {
        for (i in 0 until 6) wheels[i]?.let { values[i] = it.value }
    }

    /** Largest value of field i given the values of the fields before it. */
    private fun naturalMax(i: Int): Int = when (i) {
        1 -> 11
        2 -> Calendar.getInstance().apply {
            clear()
            set(values[0], values[1], 1)
        }.getActualMaximum(Calendar.DAY_OF_MONTH)
        3 -> 23
        4, 5 -> 59
        else -> end.get(Calendar.YEAR)
    }

    private fun naturalMin(i: Int): Int = when (i) {
        2 -> 1
        0 -> start.get(Calendar.YEAR)
        else -> 0
    }

    /** Keeps every field inside the range, the earlier fields deciding the later fields' bounds. */
    override fun refreshWheels() {
        var atStart = true
        var atEnd = true
        for (i in 0 until 6) {
            val min = if (atStart) start.get(fields[i]) else naturalMin(i)
            val max = if (atEnd) end.get(fields[i]) else naturalMax(i)
            values[i] = values[i].coerceIn(min, maxOf(min, minOf(max, naturalMax(i))))
            wheels[i]?.let { wheel ->
                wheel.minValue = min
                wheel.maxValue = maxOf(min, minOf(max, naturalMax(i)))
                wheel.value = values[i]
            }
            atStart = atStart && values[i] == start.get(fields[i])
            atEnd = atEnd && values[i] == end.get(fields[i])
        }
    }

    override fun onSubmit(submitView: View) {
        readWheels()
        refreshWheels()
        val chosen = Calendar.getInstance().apply {
            clear()
            set(values[0], values[1], values[2], values[3], values[4], values[5])
        }
        listener.onTimeSelect(chosen.time, submitView)
    }
}
