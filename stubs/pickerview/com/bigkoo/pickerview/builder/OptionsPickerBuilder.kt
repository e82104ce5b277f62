// Stand-in for Android-PickerView's (com.bigkoo.pickerview) OptionsPickerBuilder; written from
// this app's callers, not from the library.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView

class OptionsPickerBuilder(private val context: Context, private val listener: OnOptionsSelectListener) {
    private var submitText = "確定"
    private var cancelText = "取消"
    private var titleText = ""

    fun setSubmitText(text: String): OptionsPickerBuilder = apply { submitText = text }

    fun setCancelText(text: String): OptionsPickerBuilder = apply { cancelText = text }

    fun setTitleText(text: String): OptionsPickerBuilder = apply { titleText = text }

    fun <T> build(): OptionsPickerView<T> =
        OptionsPickerView(context, listener, titleText, submitText, cancelText)
}
