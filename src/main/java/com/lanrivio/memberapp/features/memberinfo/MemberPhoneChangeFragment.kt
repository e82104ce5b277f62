/*
 * Lets a signed-in member change their mobile number. The member types a code into the first field
 * (sent as `tkt`) and a new number into the second. `checkEditValue` checks both fields. If they
 * pass, `changeMobileSMS` calls `ChangeMobileSMSv2`. On success it asks the parent
 * `MemberInfoFragment` to open `MemberRegPhoneVerifyFragment` with the phone, `tkt` and change
 * type. Both local and server errors mark a field through `setEditViewToRed`, and editing a field
 * resets it through `setEditViewToDefault`. A separate link opens a dialog that can start the
 * phone dialer.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.doBeforeTextChanged

import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.ChangeMobileSMSv2
import com.lanrivio.memberapp.util.VerifyUtil

class MemberPhoneChangeFragment : HeaderBaseFragment(R.layout.fragment_member_phone_change) {
    override val initTitleName: String get() = "修改手機號碼"
    override val initShowBack: Boolean get() = true

    /**
     * The bound views are nullable, and every use goes through a safe call, so a view that is
     * absent is skipped rather than throwing.
     */
    val idLayout: LinearLayout? by bindView(R.id.layout_id)
    val mobileLayout: LinearLayout? by bindView(R.id.layout_mobile)
    val idImage: ImageView? by bindView(R.id.image_id)
    val mobileImage: ImageView? by bindView(R.id.image_mobile)
    val idEdit: EditText? by bindView(R.id.edit_id)
    val mobileEdit: EditText? by bindView(R.id.edit_mobile)
    val idError: TextView? by bindView(R.id.text_id_error)
    val mobileError: TextView? by bindView(R.id.text_mobile_error)
    val btnNext: Button? by bindView(R.id.btn_next)
    val tvForgetPassword: TextView? by bindView(R.id.tvForgetPassword)

    val memberRegPhoneFragment: MemberRegPhoneVerifyFragment by lazy { MemberRegPhoneVerifyFragment() }

    override fun initView(view: View) {
        super.initView(view)

        btnNext
    }

    override fun initEvent() {
        // Before each edit of the mobile field, its red error styling is reset to the default
        // look.
        mobileEdit?.addTextChangedListener(MTextWatcher(mobileEdit, mobileLayout, mobileImage, mobileError))
        // The first field holds the password the server checks as typed, so it only gets its red
        // error styling cleared on edit, without MTextWatcher's upper-casing.
        idEdit?.doBeforeTextChanged { _, _, _, _ -> setEditViewToDefault(idLayout, idImage, idEdit, idError) }
        tvForgetPassword?.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // When `checkClickAtSameTime` reports true, the click is dropped before `super.onClick` or
        // either branch runs.
        if (checkClickAtSameTime()) return
        super.onClick(view)

        when (view?.id) {
            R.id.btn_next -> {
                // The SMS request is sent only when every local check passed; otherwise the red
                // fields set by `checkEditValue` stay visible.
                if (checkEditValue()) {
                    changeMobileSMS()
                }
            }
            R.id.tvForgetPassword -> {
                showDialog(
                    title = "忘記密碼",
                    msg = "請撥打客服專線0800-000-000，將由專人為您處理", object : DialogButtonControl {
                        override val showPositiveButton: Boolean = true
                        override val positiveTitle = "撥打客服"
                        override val showNegativeButton: Boolean = true
                        override val negativeTitle = "取消"

                        override fun positiveClick(dialog: AlertDialog) {
                            val phoneNumber = getString(R.string.call_center_phone)
                            // `ACTION_DIAL` with a `tel:` URI opens the dialer prefilled without
                            // placing the call. The number comes from the `call_center_phone`
                            // resource, not from the dialog text.
                            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
                            startActivity(intent)
                        }

                        override fun negativeClick(dialog: AlertDialog) {
                            dialog.dismiss()
                        }
                    })
            }
        }
    }

    /**
     * Both fields are always checked, without stopping at the first failure, so both can turn red
     * at once. Within each field the first matching case wins. For example, `"abc12"` in the first
     * field gives the format error because its length is 5 < 6. A field whose text is null is
     * skipped and counts as valid.
     */
    private fun checkEditValue(): Boolean {
        var isOk = true
        // Old error texts are hidden first, so only errors from this run stay visible.
        idError?.visibility = View.INVISIBLE
        mobileError?.visibility = View.INVISIBLE
        idEdit?.text?.let {
            when {
                it.isEmpty() -> {
                    setEditViewToRed(idLayout, idImage, idEdit, idError, getString(R.string.change_phone_id_title))
                    isOk = false
                }
                it.length < 6 -> {
                    setEditViewToRed(idLayout, idImage, idEdit, idError, getString(R.string.fail_format_input_again))
                    isOk = false
                }
            }
        }
        mobileEdit?.text?.let {
            when {
                it.isEmpty() -> {
                    setEditViewToRed(
                        mobileLayout,
                        mobileImage,
                        mobileEdit,
                        mobileError,
                        getString(R.string.change_phone_number_title)
                    )
                    isOk = false
                }
                !VerifyUtil.mobile(it.toString()) -> {
                    setEditViewToRed(mobileLayout, mobileImage, mobileEdit, mobileError, getString(R.string.fail_format_input_again))
                    isOk = false
                }
                // This case is reached only once the format check has passed. A number equal to
                // the stored mobile is rejected with the same message the server's 0315 result
                // uses.
                it.toString() == app.loginManager.userInfo!!.mobile -> {
                    setEditViewToRed(mobileLayout, mobileImage, mobileEdit, mobileError, getString(R.string.fail_mobile_repeat))
                    isOk = false
                }
            }
        }
        return isOk
    }

    /**
     * Puts a field into its error state: red border, icon tint, hint and text colour, plus a
     * visible error line showing `errorString`.
     */
    private fun setEditViewToRed(layout: LinearLayout?, imageView: ImageView?, editText: EditText?, errorText: TextView?, errorString: String) {
        layout?.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_red_err)
        imageView?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorTextRed))
        editText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.colorTextRed))
        editText?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextRed))
        errorText?.visibility = View.VISIBLE
        errorText?.text = errorString
    }

    private fun changeMobileSMS() {
        // Both fields are reset before the call, so after it only the errors reported by the
        // server are shown.
        setEditViewToDefault(mobileLayout, mobileImage, mobileEdit, mobileError)
        setEditViewToDefault(idLayout, idImage, idEdit, idError)

        ApiCaller(ChangeMobileSMSv2()).setRequest(
            ChangeMobileSMSv2.Request(
                mobile = mobileEdit?.text.toString(),
                tkt = idEdit?.text.toString()
            )
        ).dispatch(object : ApiCaller.Callback<ChangeMobileSMSv2.Response> {
            override fun isSuccessful(response: ChangeMobileSMSv2.Response) {
                (parentFragment as MemberInfoFragment).add(MemberRegPhoneVerifyFragment::class) { bundle ->
                    bundle.putString("phone", mobileEdit?.text.toString())
                    bundle.putString("tkt", idEdit?.text.toString())
                    bundle.putString(
                            "type",
                            MemberRegPhoneVerifyFragment.BundleType.ChangeMobile.type
                    )
                }
            }

            override fun isFail(response: BaseApi.ApiResponse) {
                // Results 0101 and 0312 mark the first field with different messages. Result 0315
                // marks the mobile field. Any other code gets a generic dialog and leaves both
                // fields in default styling.
                when {
                    response.result == "0101" -> {
                        setEditViewToRed(idLayout, idImage, idEdit, idError, getString(R.string.change_phone_number_tkt_error))
                    }
                    response.result == "0312" -> {
                        setEditViewToRed(idLayout, idImage, idEdit, idError, getString(R.string.change_phone_number_id_error))
                    }
                    response.result == "0315" -> {
                        setEditViewToRed(
                            mobileLayout,
                            mobileImage,
                            mobileEdit,
                            mobileError,
                            getString(R.string.fail_mobile_repeat)
                        )
                    }
                    else -> showDialog(null, getString(R.string.fail_message_other), null)
                }
            }

            // A missing response body is treated like an unknown failure, with the same generic
            // message.
            override fun isNull() {
                showDialog(null, getString(R.string.fail_message_other), null)
            }

            override fun isNetworkError() {
                showDialog(null, getString(R.string.fail_message_network), null)
            }
        }).work(requireContext())
    }

    /**
     * `errorText` defaults to null, so a caller can reset a field's colours without touching any
     * error line.
     */
    private fun setEditViewToDefault(layout: LinearLayout?, imageView: ImageView?, editText: EditText?, errorText: TextView? = null) {
        layout?.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_gray)
        imageView?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorTextGray))
        editText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))
        editText?.setTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))
        errorText?.visibility = View.INVISIBLE
    }

    /**
     * Resets its field's styling before each change. It upper-cases a leading letter only when it
     * is attached to `idEdit`.
     */
    inner class MTextWatcher(
        private val editText: EditText?,
        private val layout: LinearLayout?,
        private val imageView: ImageView?,
        private val errorText: TextView? = null
    ) : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            setEditViewToDefault(layout, imageView, editText, errorText)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Upper-case a leading lowercase letter in the ID field
            if (editText == idEdit && s.toString().isNotEmpty() && s.toString()[0].toInt() > 96 && s.toString()[0].toInt() < 123) {
                val result = (s.toString()[0] - 32).toString() + s!!.takeLast(s.length - 1)
                editText?.setText(result)
                editText?.setSelection(1)
            }
        }
    }
}
