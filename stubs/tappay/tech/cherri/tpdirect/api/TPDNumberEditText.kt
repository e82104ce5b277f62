// Stand-in for TapPay's tech.cherri.tpdirect.api.TPDNumberEditText; written from this app's
// callers, not from the library.
package tech.cherri.tpdirect.api

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText

/** A digits-only field of a TPDForm. */
class TPDNumberEditText @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : EditText(context, attrs) {
    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        isSingleLine = true
    }
}
