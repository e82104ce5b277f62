/*
 * Collects a phone number, a password and its confirmation for member registration, checks them
 * locally, then asks the server to start phone verification before moving on. initEvent wires each
 * input so that editing it restores its normal look. Tapping btnNext runs checkEditText, which
 * marks every failing row and sets the click lock. When all fields pass, the phone is sent through
 * ApiCaller, and each callback clears the lock. On success it opens MemberRegPhoneVerifyFragment
 * inside the parent MemberInfoFragment with the phone and password; on any other outcome it shows
 * a dialog.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lanrivio.memberapp.EditBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.Phoneverification
import com.lanrivio.memberapp.util.VerifyUtil

class MemberRegInfoFragment : EditBaseFragment(R.layout.fragment_member_reg_info) {
    override val initTitleName = "填入必填資料"
    override val initShowBack = false

    val btnNext: Button? by bindView(R.id.btnNext)
    val imagekey: ImageView? by bindView(R.id.imagekey)
    val imagekey2: ImageView? by bindView(R.id.imagekey2)
    val imagephone: ImageView? by bindView(R.id.imagephone)
    val passwordcheck: LinearLayout? by bindView(R.id.password_check)
    val doublecheck: LinearLayout? by bindView(R.id.double_check)
    val phonecheck: LinearLayout? by bindView(R.id.phone_check)
    val edphone: EditText? by bindView(R.id.edphone)
    val edpassword: EditText? by bindView(R.id.edpassword)
    val edpasswordcheck: EditText? by bindView(R.id.edpasswordcheck)
    val phone_err: TextView? by bindView(R.id.phone_err)
    val password_err: TextView? by bindView(R.id.password_err)
    val password_check_err: TextView? by bindView(R.id.password_check_err)

    override fun initView(v: View) {
        super.initView(v)
        // set button and input row heights relative to the display
        btnNext?.also { resizeByDisplayPercent(it, heightPercent = 5.88f) }
        // All four rows get the same 5.88 percent height as the button, so they scale together on
        // different displays.
        doublecheck?.also { resizeByDisplayPercent(it, heightPercent = 5.88f) }
        passwordcheck?.also { resizeByDisplayPercent(it, heightPercent = 5.88f) }
        phonecheck?.also { resizeByDisplayPercent(it, heightPercent = 5.88f) }
    }

    override fun initEvent() {
        setEditTextListener()
    }

    private fun setEditTextListener() {
        // Each call pairs an input with its own error label, icon and row container. The same
        // four-part groups are passed to setEditLayoutWithError and setEditLayoutDefault, so they
        // must stay matched.
        setEditTextToDefaultWhenEditing(edphone, phone_err, imagephone, phonecheck)
        setEditTextToDefaultWhenEditing(edpassword, password_err, imagekey, passwordcheck)
        setEditTextToDefaultWhenEditing(edpasswordcheck, password_check_err, imagekey2, doublecheck)
    }

    /**
     * 檢查是否有填欄位是否正確
     *
     * @return true : 檢查OK , false:檢查沒過，欄位變色
     */
    private fun checkEditText(): Boolean {
        // All three fields are checked every time, with no early return, so every failing row is
        // marked at once. Within a field, the empty case wins over the format check. For example,
        // an empty phone plus passwords "abc" and "abd" marks the phone row as required, marks the
        // confirm row as mismatched, leaves the password row to VerifyUtil.pwd, and returns false.
        var isAllOK = true
        // 檢查號碼
        if (edphone?.text?.isEmpty() == true) {
            // 空白
            setEditLayoutWithError(
                edphone, phone_err, imagephone, phonecheck, getString(R.string.sign_phone_title)
            )
            isAllOK = false
        } else if (!VerifyUtil.mobile(edphone?.text.toString())) {
            setEditLayoutWithError(
                edphone, phone_err, imagephone, phonecheck, getString(R.string.fail_format_input_again)
            )
            isAllOK = false
        }
        // 檢查密碼
        if (edpassword?.text?.isEmpty() == true) {
            // 空白
            setEditLayoutWithError(
                edpassword, password_err, imagekey, passwordcheck, getString(R.string.sign_password_title)
            )
            isAllOK = false
        } else if (!VerifyUtil.pwd(edpassword?.text.toString())) {
            setEditLayoutWithError(
                edpassword, password_err, imagekey, passwordcheck, getString(R.string.fail_password_verify)
            )
            isAllOK = false
        }
        // 檢查密碼再確認
        if (edpasswordcheck?.text?.isEmpty() == true) {
            setEditLayoutWithError(
                edpasswordcheck, password_check_err, imagekey2, doublecheck,
                getString(R.string.sign_password_confirm_title)
            )
            isAllOK = false
        } else if (edpassword?.text.toString() != edpasswordcheck?.text.toString()) {
            setEditLayoutWithError(
                edpasswordcheck, password_check_err, imagekey2, doublecheck,
                getString(R.string.sign_password_confirm_check_description)
            )
            isAllOK = false
        }

        // stays locked while the verification request is running
        isLockedClickPhoneVerify = isAllOK
        return isAllOK
    }

    /**
     * Handles only btnNext. It validates, sends one phone verification request and routes each
     * callback result. checkClickAtSameTime can end the handling before anything runs.
     */
    override fun onClick(v: View?) {
        if (checkClickAtSameTime()) return

        super.onClick(v)
        when (v?.id) {
            R.id.btnNext -> {
                // 檢查全部欄位是否通過
                if (!isLockedClickPhoneVerify) {
                    // The lock is taken before validation. checkEditText then overwrites it with
                    // its result, so a failed check releases it at once and the user can retry.
                    isLockedClickPhoneVerify = true
                    if (checkEditText()) {
                        // Validation passed, so every row's error styling is cleared before the
                        // request goes out.
                        setEditLayoutDefault(edpasswordcheck, password_check_err, imagekey2, doublecheck)
                        setEditLayoutDefault(edpassword, password_err, imagekey, passwordcheck)
                        setEditLayoutDefault(edphone, phone_err, imagephone, phonecheck)

                        ApiCaller(Phoneverification()).setRequest(Phoneverification.Request(edphone?.text.toString()))
                            .dispatch(object : ApiCaller.Callback<Phoneverification.Response> {
                                override fun isSuccessful(response: Phoneverification.Response) {
                                    Log.d(TAG, "result:$response")
                                    isLockedClickPhoneVerify = false
                                    // The confirm row is returned to its gray look. This relies on
                                    // the fragment still being attached when the response arrives,
                                    // because context!! throws otherwise.
                                    passwordcheck?.background =
                                        ContextCompat.getDrawable(context!!, R.drawable.rect_border_gray)
                                    edpasswordcheck?.setTextColor(ContextCompat.getColor(context!!,
                                        R.color.colorTextGray))
                                    (parentFragment as MemberInfoFragment).add(MemberRegPhoneVerifyFragment::class) {
                                        it.putString("phone", edphone?.text.toString())
                                        it.putString("secretNum", edpassword?.text.toString())
                                        it.putString("type", MemberRegPhoneVerifyFragment.BundleType.Register.type)
                                    }
                                }

                                override fun isFail(response: BaseApi.ApiResponse) {
                                    Log.d(TAG, "result: $response")
                                    isLockedClickPhoneVerify = false
                                    var serverMsg = getString(R.string.fail_message_other)
                                    // Only this result code selects the duplicate-mobile message
                                    // and marks the phone row. Every other failure shows the
                                    // generic message without touching the rows.
                                    if ("0201" == response.result) {
                                        serverMsg = getString(R.string.fail_mobile_repeat)
                                        setEditLayoutWithError(
                                            edphone, phone_err, imagephone, phonecheck, serverMsg
                                        )
                                    }
                                    showDialog("", serverMsg, null)
                                }

                                // Each non-success path releases the lock so the button works
                                // again, then reports the problem in a dialog.
                                override fun isNull() {
                                    isLockedClickPhoneVerify = false
                                    showDialog("", getString(R.string.fail_message_other), null)
                                }

                                override fun isNetworkError() {
                                    isLockedClickPhoneVerify = false
                                    showDialog("", getString(R.string.fail_message_network), null)
                                }
                            }).work(requireContext())
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this screen releases the lock, even if an earlier request never called
        // back.
        isLockedClickPhoneVerify = false
    }

    /**
     * True from the moment btnNext passes validation until a callback runs or the fragment
     * resumes. While it is true, further btnNext taps are ignored.
     */
    private var isLockedClickPhoneVerify = false

    fun updateView() {
        // Only the three inputs are emptied; the lock and any row styling are left as they are.
        edphone?.setText("")
        edpassword?.setText("")
        edpasswordcheck?.setText("")
    }
}
