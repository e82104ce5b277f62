/*
 * Drives a six-digit SMS verification screen shared by three flows: registration, forgotten
 * password and mobile-number change, chosen by comparing the type argument with BundleType values.
 * One edit field receives the typed code. Its text watcher resets the error styling, copies each
 * character into six single-digit boxes and, once six characters are present, calls judgeApi,
 * which picks the API for the current flow. onResume must run before any input, because it loads
 * phone, type, password, memberId and tkt from the fragment arguments that the API calls and the
 * resend link read. Each API callback either navigates through the parent MemberInfoFragment or
 * marks the boxes red and shows the failure hint.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.ChangeMobile
import com.lanrivio.memberapp.api.ChangeMobileSMSv2
import com.lanrivio.memberapp.api.Createmember
import com.lanrivio.memberapp.api.Forgotpassword
import com.lanrivio.memberapp.api.ForgotpasswordVerify
import com.lanrivio.memberapp.api.Phoneverification
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.util.DataUtil
import com.lanrivio.memberapp.util.VerifyUtil

/**
 * The parent fragment must be a MemberInfoFragment, since the back button, the success navigation
 * and the password-reset steps all cast parentFragment to it.
 */
class MemberRegPhoneVerifyFragment : HeaderBaseFragment(R.layout.fragment_member_reg_phone_verify) {
    override val initTitleName = "進行簡訊認證"
    override var initShowBack = false
    private val btnPrev by bindView<Button>(R.id.btnPrev)
    private val enter_code by bindView<TextView>(R.id.enter_code)
    private val phone_title by bindView<TextView>(R.id.phone_title)
    private val verifyNumber1 by bindView<EditText>(R.id.verify_number_1)
    private val verifyNumber2 by bindView<EditText>(R.id.verify_number_2)
    private val verifyNumber3 by bindView<EditText>(R.id.verify_number_3)
    private val verifyNumber4 by bindView<EditText>(R.id.verify_number_4)
    private val verifyNumber5 by bindView<EditText>(R.id.verify_number_5)
    private val verifyNumber6 by bindView<EditText>(R.id.verify_number_6)
    /**
     * The six digit boxes in display order; box i shows character i of the code typed into
     * edit_verify.
     */
    private val verifyList by lazy {
        listOf(
            verifyNumber1,
            verifyNumber2,
            verifyNumber3,
            verifyNumber4,
            verifyNumber5,
            verifyNumber6
        )
    }
    /**
     * Holds the whole code as typed; the six boxes only mirror its text, and every API call reads
     * the code from here.
     */
    private val edit_verify by bindView<EditText>(R.id.edit_verify)
    var password: String? = null
    var memberId: String? = null
    /**
     * phone and type start empty and are overwritten from the arguments on every onResume; a type
     * matching no BundleType makes judgeApi and resendPhoneVerify do nothing.
     */
    var phone = ""
    var type = ""
    /**
     * Set to true whenever setErrorVerifyCodeFail shows the wrong-code hint.
     */
    var checkError = false
    var keyClick = ""
    val enter_code_fail by bindView<TextView>(R.id.enter_code_fail)
    val enter_code_short by bindView<TextView>(R.id.enter_code_short)
    val resend_text by bindView<TextView>(R.id.resend_text)
    val memberUpgradeFragment by lazy { MemberUpgradeFragment() }
    /**
     * Ticket sent with the change-mobile resend request; resendPhoneVerify asserts it is non-null
     * in that flow.
     */
    var tkt: String? = null
    /**
     * Birthday from the forgot-password verify response; whether it is empty decides which screen
     * comes next.
     */
    var birthday: String? = null

    /**
     * Wire values of the TYPE argument; type is compared with these strings, so an argument of "1"
     * selects the forgot-password APIs.
     */
    enum class BundleType(val type: String) {
        Register("0"),
        ForgetPassword("1"),
        ChangeMobile("2");
    }

    /**
     * Argument keys read in onResume; SECRETNUM carries the password that callCreateMemberApi
     * requires to be non-null in the registration flow.
     */
    object BundleKey {
        const val PHONE = "phone"
        const val TYPE = "type"
        const val SECRETNUM = "secretNum"
        const val ID = "id"
        const val TKT = "tkt"
    }

    override fun initView(view: View) {
        super.initView(view)
        // 觸發 btnPrev 的延遲綁定
        btnPrev
        // Builds the clickable resend link once the views are bound.
        setResendTextView()
    }

    override fun onResume() {
        super.onResume()
        // Arguments are read again on each resume, so a replaced arguments bundle takes effect
        // when the fragment returns to the foreground; a missing PHONE or TYPE falls back to an
        // empty string.
        arguments?.let {
            phone = it.getString(BundleKey.PHONE, "")
            type = it.getString(BundleKey.TYPE, "")
            password = it.getString(BundleKey.SECRETNUM)
            memberId = it.getString(BundleKey.ID)
            tkt = it.getString(BundleKey.TKT)
            phone_title?.text = getString(R.string.verify_send_title) + " " + phone
        }
        // A user who is not signed in is marked as a Temporary member before verifying.
        if (!app.loginManager.isLogin)
            app.loginManager.memberType = LoginManager.MemberType.Temporary
        edit_verify?.requestFocus()

        // The keyboard request is posted to the view's queue so that it runs after the
        // requestFocus call above has been handled.
        edit_verify?.post {
            val inputManager =
                activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(edit_verify, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun initEvent() {
        edit_verify?.apply {
            // A tap moves the caret to the end, so new digits are appended rather than inserted in
            // the middle of the code.
            setOnClickListener {
                text?.let {
                    edit_verify?.setSelection(it.length)
                }
            }
            isCursorVisible = false
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                // Every change first clears all boxes to gray and hides the error hints, then
                // refills them; typing "123" puts 1, 2 and 3 in the first three boxes and leaves
                // the other three empty.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    resetVerifyCodeView()
                    verifyList.forEachIndexed { index, editText ->
                        if (s!!.length > index)
                            editText?.setText(s[index].toString())
                        else
                            editText?.setText("")
                    }
                    // Fires when the sixth character arrives (length 6 > 5); clearing the field
                    // after a failure drops the length to 0, so a rejected code is not resent
                    // automatically.
                    if (s!!.length > 5) {
                        judgeApi()
                    }
                }
            })
        }
    }

    override fun onClick(v: View?) {
        // When the base-class checkClickAtSameTime returns true, the tap is dropped.
        if (checkClickAtSameTime()) return
        when (v?.id) {
            R.id.btnPrev -> {
                // Clearing the field fires the watcher, which empties the boxes; the explicit
                // reset afterwards leaves the normal hint showing before the parent goes back.
                edit_verify?.setText("")
                resetVerifyCodeView()
                (parentFragment as MemberInfoFragment).backToPrev()
            }
        }
    }

    private fun setResendTextView() {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                if (checkClickAtSameTime()) return
                resendPhoneVerify()
            }
        }

        val ss = SpannableString(getString(R.string.verify_resend_text))
        // The span covers the four characters that end one before the last; for a 20-character
        // string that is indices 15 to 18. The resend string must be at least five characters
        // long, or the start index is negative.
        ss.setSpan(clickableSpan, ss.length - 5, ss.length - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) // 設置點擊事件
        resend_text?.text = ss
        // LinkMovementMethod is what passes touches on to the ClickableSpan; without it the span
        // text cannot be clicked.
        resend_text?.movementMethod = LinkMovementMethod.getInstance() // 启用链接点击事件
        resend_text?.highlightColor = Color.TRANSPARENT // 去除点击后的默认灰色背景
    }

    /**
     * Each flow resends through its own API: registration with the default token, forgotten
     * password with a token derived from the phone number, and mobile change with the tkt ticket.
     */
    private fun resendPhoneVerify() {
        if (type == BundleType.Register.type) {
            resendPhoneVerifyAPI(Phoneverification(), Phoneverification.Request(phone))
        } else if (type == BundleType.ForgetPassword.type) {
            resendPhoneVerifyAPI(
                Forgotpassword(),
                Forgotpassword.Request(phone),
                VerifyUtil.mobileToToken(phone)
            )
        } else if (type == BundleType.ChangeMobile.type) {
            resendPhoneVerifyAPI(ChangeMobileSMSv2(), ChangeMobileSMSv2.Request(phone, tkt!!))
        }
    }

    /**
     * token defaults to the current login JWT, read when the call is made. Success only logs;
     * every kind of failure shows a message dialog and leaves the entered code as it is.
     */
    private fun resendPhoneVerifyAPI(
        baseApi: BaseApi,
        request: BaseApi.ApiRequest,
        token: String = MyApp.instance.loginManager.jwt
    ) {
        ApiCaller(baseApi)
            .setAuth(token)
            .setRequest(request)
            .dispatch(object : ApiCaller.Callback<BaseApi.ApiResponse> {
                override fun isSuccessful(response: BaseApi.ApiResponse) {
                    Log.d(TAG, "result:" + response)
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    showDialog(
                        null,
                        getString(R.string.fail_message_other),
                        null
                    )
                }

                override fun isNull() {
                    showDialog(
                        null,
                        getString(R.string.fail_message_other),
                        null
                    )
                }

                override fun isNetworkError() {
                    showDialog(
                        null,
                        getString(R.string.fail_message_network),
                        null
                    )
                }
            })
            .work(requireContext())
    }

    /**
     * The same six boxes as verifyList, in the same order; used to clear and restyle all of them
     * together.
     */
    private val items by lazy {
        mutableListOf(
            verifyNumber1,
            verifyNumber2,
            verifyNumber3,
            verifyNumber4,
            verifyNumber5,
            verifyNumber6
        )
    }

    /**
     * Paints all six boxes with a red border and red text; callers clear the field first, because
     * the watcher's reset would otherwise restore the gray style.
     */
    private fun verifyNumberError() {
        items.forEach {
            it?.background =
                ContextCompat.getDrawable(context!!, R.drawable.red_border_rectangle)
            it?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextRed))
        }
    }

    // 檢查驗證碼不能為空 提示圖
    private fun setErrorVerifyCodeEmpty() {
        enter_code?.visibility = View.GONE
        enter_code_fail?.visibility = View.GONE
        enter_code_short?.visibility = View.VISIBLE
    }

    // 檢查驗證碼有誤 錯誤提示
    private fun setErrorVerifyCodeFail() {
        checkError = true
        enter_code?.visibility = View.GONE
        enter_code_fail?.visibility = View.VISIBLE
        enter_code_short?.visibility = View.GONE
    }

    // 無問題跟著數字鍵盤舉起的提示圖
    private fun setVerifyCodeNormal() {
        enter_code?.visibility = View.VISIBLE
        enter_code_fail?.visibility = View.GONE
        enter_code_short?.visibility = View.GONE
    }

    /**
     * Hides the error hints and clears every box back to gray; onTextChanged calls it on each edit
     * before refilling the boxes.
     */
    private fun resetVerifyCodeView() {
        setVerifyCodeNormal()
        items.forEach {
            it?.setText("")
            it?.background = ContextCompat.getDrawable(context!!, R.drawable.rect_border_gray)
            it?.setTextColor(ContextCompat.getColor(context!!, R.color.colorTextGray))
        }
    }

    /**
     * Registration sends the phone, code, password and device name; the password must have been
     * supplied under SECRETNUM, or the non-null assertion throws.
     */
    private fun callCreateMemberApi() {
        val code = edit_verify?.text.toString()
        // This Handler posts to the looper of the thread that calls this method, so the parent
        // switches screens only after the success callback has returned.
        val handler = Handler()
        ApiCaller(Createmember())
            .setRequest(
                Createmember.Request(
                    mobile = phone,
                    verificationCode = code,
                    password = password!!,
                    deviceName = DataUtil.getDeviceName(requireContext())
                )
            )
            .dispatch(object : ApiCaller.Callback<Createmember.Response> {
                override fun isSuccessful(response: Createmember.Response) {
                    Log.d(TAG, "result:" + response)
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                    imm.hideSoftInputFromWindow(activity!!.currentFocus?.windowToken, HIDE_NOT_ALWAYS)
                    // signIn gets the response data and JWT before the upgrade flag is set and
                    // before the parent switches to MemberFragment.
                    app.loginManager.signIn(response.data, response.jwt)

                    val bundle = Bundle()
                    // The new member's mobile goes into memberUpgradeFragment's arguments under
                    // MemberForgetInfoFragment's phone key.
                    bundle.putString(MemberForgetInfoFragment.BUNDLE_PHONE, response.data.mobile)
                    memberUpgradeFragment.arguments = bundle

                    app.loginManager.isShowUpgradeDialog = true
                    handler.post {
                        (parentFragment as MemberInfoFragment).setFirstFragment(
                            MemberFragment::class
                        )
                        (activity as MainActivity).registerFirebase(false)
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    Log.d(TAG, "result: $response")
                    // Clear the field before applying the error style: the clear fires the text
                    // watcher, whose resetVerifyCodeView() restores the gray style, so doing it the
                    // other way round would wipe the red borders at once.
                    edit_verify?.setText("")
                    verifyNumberError()
                    setErrorVerifyCodeFail()
                }

                // Uses the same clear-then-style order as isFail.
                override fun isNull() {
                    edit_verify?.setText("")
                    verifyNumberError()
                    setErrorVerifyCodeFail()
                }

                override fun isNetworkError() {
                    showDialog(null, getString(R.string.fail_message_network), null)
                }
            })
            .work(requireContext())
    }

    /**
     * The forgot-password check is authorised with a token derived from the phone number rather
     * than the login JWT; the code is read from the field when the call is made.
     */
    fun callForgotpasswordVerifyApi() {
        val verification = edit_verify?.text.toString()

        ApiCaller(ForgotpasswordVerify())
            .setAuth(VerifyUtil.mobileToToken(phone))
            .setRequest(ForgotpasswordVerify.Request(phone, verification))
            .dispatch(object : ApiCaller.Callback<ForgotpasswordVerify.Response> {
                override fun isSuccessful(response: ForgotpasswordVerify.Response) {
                    Log.d(TAG, "result:" + response)
                    birthday = response.birthday
                    val imm =
                        activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        activity?.currentFocus?.windowToken,
                        HIDE_NOT_ALWAYS
                    )
                    // A null or empty birthday leads to MemberForgetInfoFragment; otherwise
                    // MemberPasswordCheckBirthday is shown. Both screens receive the birthday, the
                    // phone and the verified code under the same keys.
                    if (birthday.isNullOrEmpty()) {
                        (parentFragment as MemberInfoFragment).add(MemberForgetInfoFragment::class) {
                            it.putString(MemberForgetInfoFragment.BUNDLE_BIRTHDAY, birthday)
                            it.putString(MemberForgetInfoFragment.BUNDLE_PHONE, phone)
                            it.putString(
                                MemberForgetInfoFragment.BUNDLE_VERIFICATION,
                                verification
                            )
                        }
                    } else {
                        (parentFragment as MemberInfoFragment).add(
                            MemberPasswordCheckBirthday::class
                        ) {
                            it.putString(MemberForgetInfoFragment.BUNDLE_BIRTHDAY, birthday)
                            it.putString(MemberForgetInfoFragment.BUNDLE_PHONE, phone)
                            it.putString(
                                MemberForgetInfoFragment.BUNDLE_VERIFICATION,
                                verification
                            )
                        }
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    Log.d(TAG, "result: $response")
                    edit_verify?.setText("")
                    verifyNumberError()
                    setErrorVerifyCodeFail()
                }

                override fun isNull() {
                    edit_verify?.setText("")
                    verifyNumberError()
                    setErrorVerifyCodeFail()
                }

                // A network error clears the code so it can be typed again; the watcher resets the
                // boxes to gray, and the dialog reports the problem.
                override fun isNetworkError() {
                    edit_verify?.setText("")
                    showDialog(null, getString(R.string.fail_message_network), null)
                }
            })
            .work(requireContext())
    }

    /**
     * Unlike the other two flows, a failure here leaves the typed code in the field, so the boxes
     * keep their digits while turning red until the next edit resets them.
     */
    private fun callChangeMobileApi() {
        val code = edit_verify?.text.toString()
        ApiCaller(ChangeMobile())
            .setRequest(
                ChangeMobile.Request(
                    mobile = phone,
                    verificationCode = code
                )
            )
            .dispatch(object : ApiCaller.Callback<ChangeMobile.Response> {
                override fun isSuccessful(response: ChangeMobile.Response) {
                    Log.d(TAG, "result:" + response)
                    val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        activity!!.currentFocus?.windowToken,
                        HIDE_NOT_ALWAYS
                    )

                    // The dialog has only a positive button; pressing it signs out and makes
                    // MemberLoginFragment the parent's first screen, so the user logs in again
                    // with the new number.
                    showDialog(
                        title = null,
                        msg = "手機修改完成\n請重新登入會員",
                        dialogButtonControl = object : BaseFragment.DialogButtonControl {
                            override val showPositiveButton = true
                            override val positiveTitle: String? = null
                            override fun positiveClick(dialog: AlertDialog) {
                                app.loginManager.signOut()
                                (parentFragment as MemberInfoFragment).setFirstFragment(
                                    MemberLoginFragment::class
                                )
                            }

                            override val showNegativeButton = false
                            override val negativeTitle: String? = null
                            override fun negativeClick(dialog: AlertDialog) {
                            }
                        }
                    )
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    Log.d(TAG, "result: $response")
                    verifyNumberError()
                    setErrorVerifyCodeFail()
                }

                override fun isNull() {
                    verifyNumberError()
                    setErrorVerifyCodeFail()
                }

                override fun isNetworkError() {
                    showDialog(null, getString(R.string.fail_message_network), null)
                }
            })
            .work(requireContext())
    }

    /**
     * Called from the watcher once six characters are in the field. It hides the keyboard, then
     * dispatches on type; no API runs for an unknown type.
     */
    fun judgeApi() {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(activity!!.currentFocus?.windowToken, HIDE_NOT_ALWAYS)
        if (type == BundleType.Register.type) {
            callCreateMemberApi()
        } else if (type == BundleType.ForgetPassword.type) {
            callForgotpasswordVerifyApi()
        } else if (type == BundleType.ChangeMobile.type) {
            callChangeMobileApi()
        }
    }
}
