/*
 * Lets a member set a new password after arriving with a phone number, birthday and verification
 * code passed in as fragment arguments, then sends a password-reset request. initView copies those
 * arguments into fields, initEvent adds text watchers that clear error styling as the user types,
 * and onClick on the next button validates both password fields before dispatching
 * ForgotpasswordReset through ApiCaller. On success a dialog that cannot be dismissed returns the
 * parent MemberInfoFragment to MemberLoginFragment. Failures, null responses and network errors
 * each show a message dialog instead.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.app.AlertDialog
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.EditBaseFragment
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.ForgotpasswordReset
import com.lanrivio.memberapp.util.DataUtil
import com.lanrivio.memberapp.util.VerifyUtil

class MemberForgetInfoFragment : EditBaseFragment(R.layout.fragment_member_forget_info) {
    //VIEW
    val btnNext by bindView<Button>(R.id.btnNext)
    val imagekey by bindView<ImageView>(R.id.imagekey)
    val imagekey2 by bindView<ImageView>(R.id.imagekey2)
    val passwordcheck by bindView<LinearLayout>(R.id.passwordcheck)
    val doublecheck by bindView<LinearLayout>(R.id.doublecheck)
    val edpassword by bindView<EditText>(R.id.edpassword)
    val edpasswordcheck by bindView<EditText>(R.id.edpasswordcheck)

    val password_err by bindView<TextView>(R.id.password_err)
    val password_check_err by bindView<TextView>(R.id.password_check_err)
    /**
     * These stay empty strings unless the arguments supply them, and are sent unchanged in the
     * reset request; phone also produces the auth token.
     */
    var phone = ""
    var birthday = ""
    var verificationCode = ""

    override val initTitleName: String = "重新設定密碼"
    override val initShowBack: Boolean = false

    override fun initView(view: View) {
        super.initView(view)
        // Resolves the next button binding up front
        btnNext

        // With no arguments bundle the fields keep their empty defaults, and getString falls back
        // to "" for any missing key, so the request is still built with empty values.
        arguments?.run {
            phone = this.getString(BUNDLE_PHONE, "")
            birthday = this.getString(BUNDLE_BIRTHDAY, "")
            verificationCode = this.getString(BUNDLE_VERIFICATION, "")
        }
    }

    override fun initEvent() {
        setEditTextListener()
    }

    private fun setEditTextListener() {
        edpassword?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {

            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
                // When the field has a non-empty hint, its error styling is reset on every
                // keystroke. Otherwise it is reset only while the error text is visible, so typing
                // after a failed check removes that check's message.
                if (edpassword?.hint != null && edpassword?.hint.isNullOrEmpty() == false) {
                    setEditLayoutDefault(
                        edpassword,
                        password_err,
                        imagekey,
                        passwordcheck
                    )
                } else if (password_err?.visibility == View.VISIBLE) {
                    setEditLayoutDefault(
                        edpassword,
                        password_err,
                        imagekey,
                        passwordcheck
                    )
                }
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })

        edpasswordcheck?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {

            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
                // Mirrors the password watcher for the confirmation field, using its own error
                // text, key icon and container so the two fields' errors are cleared
                // independently.
                if (edpasswordcheck?.hint != null && edpasswordcheck?.hint.isNullOrEmpty() == false) {
                    setEditLayoutDefault(
                        edpasswordcheck,
                        password_check_err,
                        imagekey2,
                        doublecheck
                    )
                } else if (password_check_err?.visibility == View.VISIBLE) {
                    setEditLayoutDefault(
                        edpasswordcheck,
                        password_check_err,
                        imagekey2,
                        doublecheck
                    )
                }
            }

            override fun afterTextChanged(p0: Editable?) {

            }

        })
    }

    override fun onClick(view: View?) {
        // When this check returns true the click is dropped, so a repeated tap cannot send the
        // reset request twice.
        if (checkClickAtSameTime()) {
            return
        }

        when (view?.id) {
            R.id.btnNext -> {
                // Both fields are checked on every tap, even after the first one fails, so both
                // errors can show at once. Any failure clears this flag and no request is sent.
                var verify = true
                if (edpassword?.text?.isEmpty() == true) {
                    setEditLayoutWithError(
                        edpassword,
                        password_err,
                        imagekey,
                        passwordcheck,
                        getString(R.string.change_password_new)
                    )
                    verify = false
                } else if (VerifyUtil.pwd(edpassword?.text.toString()) == false) {
                    setEditLayoutWithError(
                        edpassword,
                        password_err,
                        imagekey,
                        passwordcheck,
                        getString(R.string.fail_password_verify)
                    )
                    verify = false
                }
                if (edpasswordcheck?.text?.isEmpty() == true) {
                    setEditLayoutWithError(
                        edpasswordcheck,
                        password_check_err,
                        imagekey2,
                        doublecheck,
                        getString(R.string.sign_password_confirm_title)
                    )
                    verify = false
                } else if (edpassword?.text.toString() != edpasswordcheck?.text.toString()) {
                    setEditLayoutWithError(
                        edpasswordcheck,
                        password_check_err,
                        imagekey2,
                        doublecheck,
                        getString(R.string.sign_password_confirm_check_description)
                    )
                    verify = false
                }
                if (verify) {
                    // The request combines the three argument values with the new password text
                    // and the device name, and is authorised with a token derived from the phone
                    // number.
                    ApiCaller(ForgotpasswordReset())
                        .setAuth(VerifyUtil.mobileToToken(phone))
                        .setRequest(
                            ForgotpasswordReset.Request(
                                mobile = phone,
                                birthday = birthday,
                                verificationCode = verificationCode,
                                password = edpassword?.text.toString(),
                                deviceName = DataUtil.getDeviceName(requireContext())
                            )
                        )
                        .dispatch(object :
                            ApiCaller.Callback<ForgotpasswordReset.Response> {
                            override fun isSuccessful(response: ForgotpasswordReset.Response) {
                                Log.d(TAG, "result:" + response)
                                // Because the dialog is not cancelable, the only way out is the
                                // confirm button. That button casts parentFragment to
                                // MemberInfoFragment, which throws ClassCastException under any
                                // other parent.
                                AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                                    .setMessage("設定完成，請重新登入會員")
                                    .setPositiveButton(
                                        "確認"
                                    ) { _, _ ->
                                        (parentFragment as MemberInfoFragment).setFirstFragment(
                                            MemberLoginFragment::class
                                        )
                                    }
                                    .setCancelable(false).show()
                            }

                            override fun isFail(response: BaseApi.ApiResponse) {
                                Log.d(TAG, "result: $response")
                                var message = response.message
                                // Result code "0304" replaces the server's message with a fixed
                                // text saying the SMS verification code is wrong and should be
                                // entered again. Other codes show the server's own message.
                                if (response.result == "0304") {
                                    message = "簡訊驗證碼有誤，請重新輸入"
                                }
                                showDialog("",message, null)
                            }

                            // A null response and a network error each show a generic string
                            // resource instead of server text.
                            override fun isNull() {
                                showDialog("",getString(R.string.fail_message_other), null)
                            }

                            override fun isNetworkError() {
                                showDialog("",getString(R.string.fail_message_network), null)
                            }

                        }).work(requireContext())
                }

            }
        }
    }

    /**
     * Callers must put their values under these keys for initView to read them. Otherwise the
     * matching field stays empty.
     */
    companion object {
        val BUNDLE_PHONE = "phone"
        val BUNDLE_BIRTHDAY = "birthday"
        val BUNDLE_VERIFICATION = "verificationCode"
    }

}
