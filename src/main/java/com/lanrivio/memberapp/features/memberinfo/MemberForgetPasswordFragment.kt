/*
 * Runs the forgot-password screen: the user enters a mobile number, which is checked for emptiness
 * and format before a Forgotpassword request is sent with a token derived from that number. Field
 * errors go through the base helpers setEditLayoutWithError and setEditTextToDefaultWhenEditing on
 * the same four views, so the input, its error text, its icon and its wrapper change together. On
 * success the parent MemberInfoFragment adds the phone-verification screen, passing the number and
 * a forget-password type. Other outcomes show an inline error or a dialog, and a second clickable
 * text opens the dialer.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrivio.memberapp.EditBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.Forgotpassword
import com.lanrivio.memberapp.util.VerifyUtil

class MemberForgetPasswordFragment : EditBaseFragment(R.layout.fragment_member_forget_password) {

    override val initShowBack = false
    override val initTitleName = "忘記密碼"

    val btn_next: Button? by bindView(R.id.btn_next)
    val edit_phone: EditText? by bindView(R.id.edit_phone)
    val phone_err: TextView? by bindView(R.id.phone_err)
    val imagephone: ImageView? by bindView(R.id.imagephone)
    val phonecheck: LinearLayout? by bindView(R.id.phonecheck)
    val tvCallCustomService: TextView? by bindView(R.id.tvCallCustomService)

    override fun initView(view: View) {
        super.initView(view)

        btn_next

        // Registers the same four views that onClick later passes to setEditLayoutWithError, so
        // both helpers act on one field group.
        setEditTextToDefaultWhenEditing(edit_phone, phone_err, imagephone, phonecheck)

        // ORs in the underline flag so the customer-service text keeps its existing paint flags
        // and gains an underline.
        tvCallCustomService?.paintFlags = tvCallCustomService?.paintFlags?.or(Paint.UNDERLINE_TEXT_FLAG)!!
    }

    override fun initEvent() {
        tvCallCustomService?.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // When checkClickAtSameTime returns true the click is dropped before the base onClick
        // runs, so a fast repeat tap starts no second request.
        if (checkClickAtSameTime()) return
        super.onClick(view)
        when (view?.id) {
            R.id.btn_next -> {
                val phone = edit_phone?.text.toString()

                // Empty input gets the account placeholder text and a malformed number gets the
                // format message; both return before any request is built.
                if (phone.isEmpty()) {
                    setEditLayoutWithError(
                        edit_phone,
                        phone_err,
                        imagephone,
                        phonecheck,
                        getString(R.string.login_account_placeholder)
                    )
                    return
                } else if (!VerifyUtil.mobile(phone)) {
                    setEditLayoutWithError(
                        edit_phone,
                        phone_err,
                        imagephone,
                        phonecheck,
                        getString(R.string.fail_format_input_again)
                    )
                    return
                }

                // The auth token comes from the same phone string that goes into the request body;
                // work(requireContext()) needs the fragment to be attached when it is called.
                ApiCaller(Forgotpassword())
                    .setAuth(VerifyUtil.mobileToToken(phone))
                    .setRequest(Forgotpassword.Request(phone))
                    .dispatch(object : ApiCaller.Callback<Forgotpassword.Response> {
                        // The cast expects this fragment to sit inside MemberInfoFragment, and any
                        // other parent throws ClassCastException. The number is read again from
                        // the field here rather than taken from phone.
                        override fun isSuccessful(response: Forgotpassword.Response) {
                            // 成功: 接收到驗證簡訊的輸入頁面
                            (parentFragment as MemberInfoFragment)
                                .add(MemberRegPhoneVerifyFragment::class) { bundle ->
                                    bundle.putString("phone", edit_phone?.text.toString())
                                    bundle.putString(
                                        "type",
                                        MemberRegPhoneVerifyFragment.BundleType.ForgetPassword.type
                                    )
                                }
                        }

                        override fun isFail(response: BaseApi.ApiResponse) {
                            // Result code "0317" is shown on the phone field with the
                            // account-not-exist message; every other failure result gets the
                            // generic dialog.
                            if (response.result == "0317") {
                                setEditLayoutWithError(
                                    edit_phone,
                                    phone_err,
                                    imagephone,
                                    phonecheck,
                                    getString(R.string.fail_account_not_exist)
                                )
                            } else {
                                showDialog("", getString(R.string.fail_message_other), null)
                            }
                        }

                        // A null response and a network error each open a dialog with an empty
                        // title and no listener, and only the message differs.
                        override fun isNull() {
                            showDialog("", getString(R.string.fail_message_other), null)
                        }

                        override fun isNetworkError() {
                            showDialog("", getString(R.string.fail_message_network), null)
                        }
                    }).work(requireContext())
            }


            R.id.tvCallCustomService -> {
                // ACTION_DIAL only fills the dialer with the number and the user still places the
                // call, so no call permission is needed.
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.fromParts("tel", "0800000000", null)
                    )
                )
            }
        }
    }
}
