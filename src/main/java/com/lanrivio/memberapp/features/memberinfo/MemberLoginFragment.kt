/*
 * Shows a member login screen inside a parent MemberInfoFragment, sizes its rows and buttons by
 * display height, and signs in through the SignIn API. Register and forgot-password clicks push
 * new screens onto the parent, while login first checks that both fields have text and then sends
 * them with the device model. On success the session is stored, MemberFragment becomes the
 * parent's first screen and MainActivity.registerFirebase(false) runs, and each failure kind shows
 * a dialog. The casts need the parent to be a MemberInfoFragment and the host to be a
 * MainActivity, or they throw.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.SignIn
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.setting.MemberTermsFragment

class MemberLoginFragment : HeaderBaseFragment(R.layout.fragment_member_login) {

    override val initTitleName: String = ""

    override val initShowBack: Boolean = false

    val btnReg: Button? by bindView(R.id.btnReg)
    val btnForgetPassword: Button? by bindView(R.id.btnForgetPassword)
    val btnLogin: Button? by bindView(R.id.btnLogin)
    val account: EditText? by bindView(R.id.account)
    val password: EditText? by bindView(R.id.password)

    val upperSpace: View? by bindView(R.id.upper_space)
    val downSpace: View? by bindView(R.id.down_space)
    val llPassword: LinearLayout? by bindView(R.id.llPassword)
    val llAccount: LinearLayout? by bindView(R.id.llAccount)

    override fun initView(view: View) {
        super.initView(view)
        // Reading each delegated property runs its bindView getter, and the results are discarded.
        btnReg
        btnForgetPassword
        btnLogin
        // All six views get the same height percentage, so the rows and spacers come out equally
        // tall.
        btnReg?.resizeByDisplayPercent(heightPercent = 5.88f)
        btnLogin?.resizeByDisplayPercent(heightPercent = 5.88f)
        upperSpace?.resizeByDisplayPercent(heightPercent = 5.88f)
        downSpace?.resizeByDisplayPercent(heightPercent = 5.88f)
        llPassword?.resizeByDisplayPercent(heightPercent = 5.88f)
        llAccount?.resizeByDisplayPercent(heightPercent = 5.88f)
    }

    override fun initEvent() {

    }

    /**
     * Clears both fields so that no earlier credentials remain visible.
     */
    fun updateView() {
        account?.setText("")
        password?.setText("")
    }

    override fun onClick(v: View?) {
        // When checkClickAtSameTime returns true, the click is dropped before any branch runs.
        if (checkClickAtSameTime())
            return
        when (v?.id) {
            (R.id.btnReg) -> {
                // This cast throws a ClassCastException if the fragment is hosted by anything
                // other than a MemberInfoFragment.
                val memberInfoFragment = parentFragment as MemberInfoFragment
                memberInfoFragment.add(MemberTermsFragment::class)
            }
            R.id.btnLogin -> {
                if (checkAccountAndPasswordExist())
                    loginApi()
            }
            R.id.btnForgetPassword -> {
                val memberInfoFragment = parentFragment as MemberInfoFragment
                memberInfoFragment.add(MemberForgetPasswordFragment())
            }
        }
    }

    private fun checkAccountAndPasswordExist(): Boolean {
        // Both fields must be non-empty, otherwise the user sees the password-error dialog and no
        // request is sent.
        if (account?.text.toString().isNotEmpty() && password?.text.toString().isNotEmpty())
            return true
        showDialog(null, getString(R.string.fail_password_error), null)
        return false
    }

    private fun loginApi() {
        // The request carries the field texts and Build.MODEL; work(requireContext()) starts it
        // and throws if the fragment is detached.
        ApiCaller(SignIn())
            .setRequest(
                SignIn.Request(
                    account?.text.toString(),
                    password?.text.toString(),
                    Build.MODEL
                )
            )
            .dispatch(
                object : ApiCaller.Callback<SignIn.Response> {
                    override fun isSuccessful(response: SignIn.Response) {
                        // The session is stored before the screen switch, so MemberFragment starts
                        // already signed in.
                        app.loginManager.signIn(response.data, response.jwt)
                        val memberInfoFragment = parentFragment as MemberInfoFragment
                        memberInfoFragment.setFirstFragment(MemberFragment::class)
                        val activity = activity as MainActivity
                        activity.registerFirebase(false)
                    }

                    // A result code of "0101" shows the password-error message, and any other code
                    // shows the account-not-exist message.
                    override fun isFail(response: BaseApi.ApiResponse) {
                        showDialog(
                            null,
                            getString(
                                when (response.result) {
                                    "0101" -> R.string.fail_password_error
                                    else -> R.string.fail_account_not_exist
                                }
                            ),
                            null
                        )
                    }

                    // An empty response and a network error each get their own generic message.
                    override fun isNull() {
                        showDialog(null, getString(R.string.fail_message_other), null)
                    }

                    override fun isNetworkError() {
                        showDialog(null, getString(R.string.fail_message_network), null)
                    }
                }
            )
            .work(requireContext())
    }
}
