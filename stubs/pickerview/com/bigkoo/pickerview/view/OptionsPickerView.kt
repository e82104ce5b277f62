// Stand-in for Android-PickerView's (com.bigkoo.pickerview) OptionsPickerView; written from this
// app's callers, not from the library.
package com.bigkoo.pickerview.view

import android.content.Context
import android.view.View
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.OnOptionsSelectListener

/**
 * One, two or three wheels of options. The second level shows the list belonging to the first
 * level's choice, the third the list belonging to the first two. Submit hands the chosen indexes
 * to the listener (0 for a level that is not shown or has no entries).
 */
class OptionsPickerView<T> internal constructor(
    context: Context,
    private val listener: OnOptionsSelectListener,
    titleText: String,
    submitText: String,
    cancelText: String
) : BasePickerView(context, titleText, submitText, cancelText) {

    private var options1Items: List<T> = emptyList()
    private var options2Items: List<List<T>>? = null
    private var options3Items: List<List<List<T>>>? = null

    private val wheel1 = newWheel()
    private val wheel2 = newWheel()
    private val wheel3 = newWheel()

    init {
        wheelRow.addView(wheel1)
        wheelRow.addView(wheel2)
        wheelRow.addView(wheel3)
        wheel1.setOnValueChangedListener { _, _, _ ->
            fillLevel2(0)
            fillLevel3(0)
        }
        wheel2.setOnValueChangedListener { _, _, _ -> fillLevel3(0) }
    }

    fun setPicker(options1Items: List<T>) = setPicker(options1Items, null, null)

    fun setPicker(options1Items: List<T>, options2Items: List<List<T>>?) =
        setPicker(options1Items, options2Items, null)

    fun setPicker(options1Items: List<T>, options2Items: List<List<T>>?, options3Items: List<List<List<T>>>?) {
        this.options1Items = options1Items
        this.options2Items = options2Items
        this.options3Items = options3Items
        if (isShowing) refreshWheels()
    }

    private fun fill(wheel: NumberPicker, items: List<T>, index: Int) {
        val labels = if (items.isEmpty()) arrayOf(" ") else Array(items.size) { items[it].toString() }
        wheel.displayedValues = null
        wheel.minValue = 0
        wheel.maxValue = labels.size - 1
        wheel.displayedValues = labels
        wheel.value = index.coerceIn(0, labels.size - 1)
        wheel.isEnabled = items.isNotEmpty()
    }

    private fun level2Items(): List<T> = options2Items?.getOrNull(wheel1.value) ?: emptyList()

    private fun level3Items(): List<T> =
        options3Items?.getOrNull(wheel1.value)?.getOrNull(wheel2.value) ?: emptyList()

    private fun fillLevel2(index: Int) {
        wheel2.visibility = if (options2Items == null) View.GONE else View.VISIBLE
        fill(wheel2, level2Items(), index)
    }

    private fun fillLevel3(index: Int) {
        wheel3.visibility = if (options3Items == null) View.GONE else View.VISIBLE
        fill(wheel3, level3Items(), index)
    }

    override fun refreshWheels() {
        fill(wheel1, options1Items, wheel1.value)
        fillLevel2(wheel2.value)
        fillLevel3(wheel3.value)
    }

    override fun onSubmit(submitView: View) {
        val o1 = if (options1Items.isEmpty()) 0 else wheel1.value
        val o2 = if (level2Items().isEmpty()) 0 else wheel2.value
        val o3 = if (level3Items().isEmpty()) 0 else wheel3.value
        listener.onOptionsSelect(o1, o2, o3, submitView)
    }
}
