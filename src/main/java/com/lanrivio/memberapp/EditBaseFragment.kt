/*
 * Fragment base that gives its own layout to the vs stub of the shared frame and inflates it
 * during initView. It also styles input fields: one helper paints a field in its error state with
 * red border, text and icon, and another brings it back to the gray default. A text watcher runs
 * the reset on every change, so error styling lasts only until the user edits the field.
 */
package com.lanrivio.memberapp

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewStub
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

abstract class EditBaseFragment(
private val layout: Int
) : HeaderBaseFragment(R.layout.activity_base) {
    /**
     * Nullable, so a missing stub skips the inflation without a crash.
     */
    private val vs: ViewStub? by bindView<ViewStub>(R.id.vs)

    override fun initView(view: View) {
        super.initView(view)

        vs?.layoutResource = layout
        vs?.inflate()
    }
    //////////////////////////////////// EditText Control /////////////////////////////////////////

    fun setEditTextToDefaultWhenEditing(editText: EditText?, errorText: TextView?, icon: ImageView?, borderLayout: View?) {
        editText?.addTextChangedListener(EditTextWatcher(editText, errorText, icon, borderLayout))
    }

    /**
     * The context!! calls need the fragment attached. errorString replaces the error text only
     * when both it and errorText are present, otherwise the existing text stays. The hint is
     * always cleared.
     */
    fun setEditLayoutWithError(editText: TextView?, errorText: TextView?, icon: ImageView?, borderLayout: View?, errorString: String? = null) {

        if(borderLayout != null)
            borderLayout.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_red_err)

        editText?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextRed))

        errorText?.visibility = View.VISIBLE

        if(errorString != null && errorText != null)
            errorText.text = errorString

        if(icon != null)
            icon.setColorFilter(ContextCompat.getColor(context!!, R.color.colorIconRed))

        editText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))
        editText?.hint = ""
    }

    fun setEditLayoutDefault(editText: EditText?, errorText: TextView?, icon: ImageView?, borderLayout: View?) {

        if(borderLayout != null)
            borderLayout.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_gray)

        editText?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextGray))

        // INVISIBLE, not GONE, so the error line keeps its space and the layout does not jump.
        errorText?.visibility = View.INVISIBLE

        icon?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorDefaultIconGray))

        editText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))
        editText?.hint = ""
    }

    inner class EditTextWatcher(val editText: EditText?, val errorText: TextView?, val icon: ImageView?, val borderLayout: View?) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Runs on every keystroke, so the error look is removed as soon as the user starts
            // typing.
            setEditLayoutDefault(editText, errorText, icon, borderLayout)
        }

    }
}
