/*
 * Runs a password change form with fields for the old password, the new password and a
 * confirmation. initView sizes the rows, and initEvent attaches an MTextWatcher to each field so
 * that typing removes that field's error styling. A click on btn_next runs checkEditValue, and
 * only a passing check sends the old and new passwords through ApiCaller. Each field's EditText,
 * border layout, icon and error TextView are handed as a group both to setEditLayoutWithError,
 * which marks an error, and to its watcher, which undoes it. On success the member is signed out
 * and routed to MemberLoginFragment.
 */
package com.lanrivio.memberapp.features.memberinfo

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
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.EditBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.MemberResetPassword
import com.lanrivio.memberapp.util.VerifyUtil

class MemberPasswordChangeFragment : EditBaseFragment(R.layout.fragment_member_password_change) {

    override val initTitleName = "修改密碼"
    override val initShowBack = true
    lateinit var idNumber: String

    /**
     * Every bound view is nullable, so each use below goes through a safe call and is skipped when
     * the view is absent.
     */
    val btnNext: Button? by bindView(R.id.btn_next)

    val oldPassword: EditText? by bindView(R.id.edit_old_password)
    val newPassword: EditText? by bindView(R.id.edit_new_password)
    val confirmPassword: EditText? by bindView(R.id.edit_confirm_password)

    val oldLayout: LinearLayout? by bindView(R.id.layout_old_password)
    val newLayout: LinearLayout? by bindView(R.id.layout_new_password)
    val confirmLayout: LinearLayout? by bindView(R.id.layout_confirm_password)

    val oldImage: ImageView? by bindView(R.id.image_old_password)
    val newImage: ImageView? by bindView(R.id.image_new_password)
    val confirmImage: ImageView? by bindView(R.id.image_confirm_password)

    val passwordError: TextView? by bindView(R.id.text_password_error)
    val newPasswordError: TextView? by bindView(R.id.text_new_password_error)
    val confirmPasswordError: TextView? by bindView(R.id.text_confirm_password_error)

    override fun initView(view: View) {
        super.initView(view)

        btnNext

        // All three input rows and the button get the same 5.88 height percent, so they render at
        // equal heights relative to the display.
        oldLayout?.let {
            resizeByDisplayPercent(it, heightPercent = 5.88f)
        }
        newLayout?.let {
            resizeByDisplayPercent(it, heightPercent = 5.88f)
        }
        confirmLayout?.let {
            resizeByDisplayPercent(it, heightPercent = 5.88f)
        }
        btnNext?.let {
            resizeByDisplayPercent(it, heightPercent = 5.88f)
        }
    }

    /**
     * Each watcher gets its own field's views, so typing in one field resets only that field's
     * styling and error text.
     */
    override fun initEvent() {

        oldPassword?.addTextChangedListener(
            MTextWatcher(
                editText = oldPassword,
                layout = oldLayout,
                imageView = oldImage,
                errorText = passwordError
            )
        )

        newPassword?.addTextChangedListener(
            MTextWatcher(
                editText = newPassword,
                layout = newLayout,
                imageView = newImage,
                errorText = newPasswordError
            )
        )

        confirmPassword?.addTextChangedListener(
            MTextWatcher(
                editText = confirmPassword,
                layout = confirmLayout,
                imageView = confirmImage,
                errorText = confirmPasswordError
            )
        )
    }

    override fun onClick(view: View?) {
        // Returns before super.onClick when checkClickAtSameTime reports true, so that click
        // neither reaches the base class nor triggers validation.
        if (checkClickAtSameTime())
            return
        super.onClick(view)

        when (view?.id) {
            R.id.btn_next -> {
                // The request is only sent when all three fields pass validation.
                if (checkEditValue()) {
                    apiMemberResetPassword()
                }
            }
        }
    }

    /**
     * Returns true only when no check failed. Every field is checked even after an earlier
     * failure, so all errors show at once.
     */
    private fun checkEditValue() : Boolean {
        var isError = false

        // Hides all error texts first, so errors from a previous attempt disappear before this
        // pass.
        passwordError?.visibility = View.INVISIBLE
        newPasswordError?.visibility = View.INVISIBLE
        confirmPasswordError?.visibility = View.INVISIBLE

        if (oldPassword?.text?.length == 0) {
            setEditLayoutWithError(
                oldPassword,
                passwordError,
                oldImage,
                oldLayout,
                getString(R.string.change_password_old)
            )
            isError = true
        }

        // An empty new password gets the empty-field message. Only a non-empty one is checked
        // against VerifyUtil.pwd.
        if (newPassword?.text?.length == 0) {
            setEditLayoutWithError(
                newPassword,
                newPasswordError,
                newImage,
                newLayout,
                getString(R.string.change_password_new)
            )
            isError = true
        } else if (!VerifyUtil.pwd(newPassword?.text.toString())) {
            setEditLayoutWithError(
                newPassword,
                newPasswordError,
                newImage,
                newLayout,
                getString(R.string.fail_password_verify)
            )
            isError = true
        }

        // The match check runs only for a non-empty confirmation. For example, new "abc123" and
        // confirm "abc124" show the mismatch message under the confirmation field, and the method
        // returns false.
        if (confirmPassword?.text?.length == 0) {
            setEditLayoutWithError(
                confirmPassword,
                confirmPasswordError,
                confirmImage,
                confirmLayout,
                getString(R.string.change_password_new_confirm)
            )
            isError = true
        } else if (newPassword?.text.toString() != confirmPassword?.text.toString()) {
            setEditLayoutWithError(
                confirmPassword,
                confirmPasswordError,
                confirmImage,
                confirmLayout,
                getString(R.string.sign_password_confirm_check_description)
            )
            isError = true
        }

        return !isError
    }

    /**
     * Sends the new password as password and the current one as passwordOld. The four callbacks
     * below handle success, a server failure, an empty response and a network error.
     */
    private fun apiMemberResetPassword() {
        ApiCaller(MemberResetPassword())
            .setRequest(
                MemberResetPassword.Request(
                    password = newPassword?.text.toString(),
                    passwordOld = oldPassword?.text.toString()
                )
            ).dispatch(object : ApiCaller.Callback<MemberResetPassword.Response> {
                override fun isSuccessful(response: MemberResetPassword.Response) {
                    showDialog(
                        title = null,
                        msg = getString(R.string.dialog_change_password),
                        dialogButtonControl = object : BaseFragment.DialogButtonControl {
                            override val showPositiveButton = true
                            override val positiveTitle = "登入"
                            override var showNegativeButton = false
                            override var negativeTitle: String? = null

                            override fun positiveClick(dialog: AlertDialog) {
                                // Signs out before swapping the parent's first fragment to the
                                // login screen. The cast requires the parent to be a
                                // MemberInfoFragment, and any other parent would throw here.
                                app.loginManager.signOut()
                                (parentFragment as MemberInfoFragment).setFirstFragment(
                                    MemberLoginFragment::class
                                )
                            }

                            override fun negativeClick(dialog: AlertDialog) {

                            }
                        })
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    // Only this result code is reported inline on the old-password field. Every
                    // other failure code gets the generic dialog.
                    if (response.result == "0314") {
                        // Clearing the text fires the field's MTextWatcher, which resets the
                        // styling and hides the error. The error is therefore applied after the
                        // clear, so the watcher does not wipe it.
                        oldPassword?.text?.clear()
                        setEditLayoutWithError(
                            oldPassword,
                            passwordError,
                            oldImage,
                            oldLayout,
                            getString(R.string.change_password_password_error)
                        )
                    } else {
                        showDialog(
                            title = null,
                            msg = getString(R.string.fail_message_other),
                            dialogButtonControl = null
                        )
                    }
                }

                // Handled like a generic failure, with the same message as the non-inline branch
                // of isFail.
                override fun isNull() {
                    showDialog(
                        title = null,
                        msg = getString(R.string.fail_message_other),
                        dialogButtonControl = null
                    )
                }

                override fun isNetworkError() {
                    showDialog(
                        title = null,
                        msg = getString(R.string.fail_message_network),
                        dialogButtonControl = null
                    )
                }
            }).work(requireContext())
    }

    /**
     * Reverts a field to its normal look whenever its text changes. This undoes the marking from
     * setEditLayoutWithError as soon as the user edits the field. errorText defaults to null, and
     * the hide step is then skipped.
     */
    inner class MTextWatcher(
        val editText: EditText?,
        val layout: LinearLayout?,
        val imageView: ImageView?,
        val errorText: TextView? = null
    ) : TextWatcher {

        private fun setEditViewToDefault(layout: LinearLayout?, imageView: ImageView?, editText: EditText?) {
            // The context!! calls throw if the fragment is no longer attached to a context when
            // the text changes.
            layout?.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_gray)
            imageView?.setColorFilter(ContextCompat.getColor(context!!, R.color.colorTextGray))
            editText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))
            editText?.setTextColor(ContextCompat.getColor(context!!, R.color.colorEditDefaultHint))

            editText?.hint = ""

            errorText?.visibility = View.INVISIBLE
        }

        /**
         * Runs after every edit, including the programmatic clear in isFail, so any text change
         * resets the field to its default styling.
         */
        override fun afterTextChanged(p0: Editable?) {
            setEditViewToDefault(layout = layout, imageView = imageView, editText = editText)
        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    }
}
