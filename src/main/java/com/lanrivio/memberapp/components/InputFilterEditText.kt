/*
 * An edit text that appends one input filter, chosen by the inputFilterType XML attribute, to its
 * existing filters. The attribute defaults to 0, the first enum entry, which adds nothing.
 */
package com.lanrivio.memberapp.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.util.VerifyUtil

class InputFilterEditText(context: Context, attrs: AttributeSet) :
    AppCompatEditText(context, attrs) {

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.InputFilterEditText)
        val type = typedArray.getInt(R.styleable.InputFilterEditText_inputFilterType, 0)
        // The attribute's integer is used directly as an index into the enum, so declared values
        // must follow the enum's order. An out-of-range value throws here.
        val configType = InputFilterEnum.values()[type]
        typedArray.recycle()
        when (configType) {
            InputFilterEnum.無限制 -> {

            }
            InputFilterEnum.中文英數字 -> {
                // Appending keeps any filters the view already has instead of replacing them.
                filters = filters + VerifyUtil.noSymbolInputFilter()
            }
            InputFilterEnum.英數字 -> {
                filters = filters + VerifyUtil.onlyEnglishAndNumberInputFilter()
            }
            InputFilterEnum.手機條碼載具 -> {
                filters = filters + VerifyUtil.phoneVehicleInputFilter()
            }
        }
    }


    enum class InputFilterEnum {
        無限制, 中文英數字, 英數字, 手機條碼載具
    }

}
