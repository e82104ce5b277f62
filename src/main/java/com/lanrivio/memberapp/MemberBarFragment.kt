package com.lanrivio.memberapp

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.MemberReload
import com.lanrivio.memberapp.features.main.MainActivity
import java.text.NumberFormat

/**
 * A page with a member bar on top (llMemberBar, tvMemberBarName, tvMemberBarPoint in its layout):
 * the member's name and points when logged in, a login prompt otherwise. Tapping the bar opens the
 * member tab.
 */
abstract class MemberBarFragment(layout: Int) : BaseFragment(layout) {

    private val llMemberBar: LinearLayout? by bindView(R.id.llMemberBar)
    private val tvMemberBarName: TextView? by bindView(R.id.tvMemberBarName, false)
    private val tvMemberBarPoint: TextView? by bindView(R.id.tvMemberBarPoint, false)

    /**
     * Every assignment redraws the bar from the stored member data.
     */
    var login = false
        set(value) {
            field = value
            updateMemberBar()
        }

    override fun initView(view: View) {
        llMemberBar // binding it sets its click listener
        getUserInfo() // the bar then follows the member the server reloads, also at the app's start
    }

    override fun initEvent() {
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.llMemberBar) {
            MainActivity.of(this)?.goToMember()
        }
    }

    /**
     * Draws the bar from the stored state, then, when logged in, reloads the member data and draws
     * it again. Sends no request when logged out.
     */
    fun getUserInfo() {
        login = app.loginManager.isLogin
        if (!login) return
        ApiCaller(MemberReload()).dispatch(object : ApiCaller.Callback<MemberReload.Response> {
            override fun isSuccessful(response: MemberReload.Response) {
                app.loginManager.upgrade(response.data)
                login = true
            }

            override fun isFail(response: BaseApi.ApiResponse) {
            }

            override fun isNetworkError() {
            }

            override fun isNull() {
            }
        }).work()
    }

    private fun updateMemberBar() {
        val userInfo = app.loginManager.userInfo
        if (login && userInfo != null) {
            tvMemberBarName?.text = "您好，${userInfo.name}"
            tvMemberBarPoint?.text = NumberFormat.getNumberInstance().format(userInfo.totalBonus) + " 點"
        } else {
            tvMemberBarName?.text = "登入會員"
            tvMemberBarPoint?.text = ""
        }
    }
}
