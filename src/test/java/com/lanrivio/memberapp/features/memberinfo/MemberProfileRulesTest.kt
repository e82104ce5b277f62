/*
 * Drives the member profile pages through the app against the stub member server and checks the
 * inline errors and the server state each step leaves. Every test seeds members on the server,
 * then starts the app and logs in before tapping anything. The first test walks the password and
 * mobile change pages. The second covers the upgrade page and the email row after it, and the
 * third opens the profile with the server stopped.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.memberinfo.MemberProfileJobsTest.Companion.pick
import com.lanrivio.memberapp.features.memberinfo.MemberProfileJobsTest.Companion.row
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The input checks and failure codes the profile jobs branch on. */
@RunWith(RobolectricTestRunner::class)
class MemberProfileRulesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Built lazily, so the driver is made inside the test body, which JUnit runs within the rule,
     * and not when the test class is constructed.
     */
    private val app by lazy { AppDriver(memberServer.server) }


    /**
     * Throws on a null view. A hidden error reads as an empty string, so an empty expected entry
     * means the error is hidden or blank.
     */
    private fun shownText(t: TextView?) = if (t!!.visibility == View.VISIBLE) t.text.toString() else ""

    @Test
    fun passwordAndMobileChecksAndFailureCodes() {
        // The second member exists only so that its mobile can be reported as taken further down.
        app.member("0912000051", "abc123", "10")
        app.member("0912000052", "abc123", "10")
        app.start()
        val home = app.logIn("0912000051", "abc123")
        app.tap(home.memberName)
        // Row 2 of the profile list leads to the password page and row 1 to the mobile page, as
        // the pages shown after each tap confirm.
        app.tap(row(app.shown<MemberUpdateFragment>()!!, 2).editButton)
        val pw = app.shown<MemberPasswordChangeFragment>()!!
        app.tap(pw.btnNext)
        assertEquals(listOf("請輸入舊密碼", "請輸入新密碼", "請再次輸入新密碼"),
            listOf(pw.passwordError, pw.newPasswordError, pw.confirmPasswordError).map { shownText(it) })
        app.type(pw.oldPassword, "abc123")
        app.type(pw.newPassword, "abcdef")
        app.type(pw.confirmPassword, "abcdeg")
        app.tap(pw.btnNext)
        assertEquals(listOf("", "密碼需為6至12碼英文與數字組合", "兩次輸入的密碼不一致"),
            listOf(pw.passwordError, pw.newPasswordError, pw.confirmPasswordError).map { shownText(it) })
        // The refused attempt left the stored password unchanged.
        assertEquals("abc123", memberServer.server.state.memberByMobile("0912000051")!!.password)
        app.tap(pw.view!!.findViewById(R.id.llBack))

        app.tap(row(app.shown<MemberUpdateFragment>()!!, 1).editButton)
        val ph = app.shown<MemberPhoneChangeFragment>()!!
        app.tap(ph.btnNext)
        assertEquals(listOf("請輸入密碼", "請輸入新手機號碼"), listOf(ph.idError, ph.mobileError).map { shownText(it) })
        app.type(ph.idEdit, "12345")
        app.type(ph.mobileEdit, "0812345678")
        app.tap(ph.btnNext)
        // Both values are refused for their format, with the same text in each error.
        assertEquals(listOf("格式錯誤，請重新輸入", "格式錯誤，請重新輸入"), listOf(ph.idError, ph.mobileError).map { shownText(it) })
        app.type(ph.mobileEdit, "0912000051")
        app.tap(ph.btnNext)
        // The member's own current mobile is also refused as already used.
        assertEquals("此手機號碼已被使用", shownText(ph.mobileError))
        // "0101": the check word is wrong; "0315": the new mobile is someone's
        app.type(ph.idEdit, "999999")
        app.type(ph.mobileEdit, "0987000051")
        app.tap(ph.btnNext)
        // A wrong password marks only the password field, and the mobile error stays clear.
        assertEquals(listOf("身分驗證失敗，請重新輸入", ""), listOf(ph.idError, ph.mobileError).map { shownText(it) })
        app.type(ph.idEdit, "abc123")
        // editing the password clears its error at once
        assertEquals("", shownText(ph.idError))
        app.type(ph.mobileEdit, "0912000052")
        app.tap(ph.btnNext)
        // With the right password, the other member's mobile is refused.
        assertEquals(listOf("", "此手機號碼已被使用"), listOf(ph.idError, ph.mobileError).map { shownText(it) })
        // a wrong SMS code turns the boxes red and keeps the mobile
        app.type(ph.mobileEdit, "0987000051")
        app.tap(ph.btnNext)
        val verify = app.shown<MemberRegPhoneVerifyFragment>()!!
        // Types "000000" unless that is the code the server last sent to this mobile, and "111111"
        // in that case, so the code is wrong either way.
        app.type(verify.view!!.findViewById(R.id.edit_verify), "000000".takeIf { it != memberServer.server.state.lastCodes["0987000051"] } ?: "111111")
        app.settle()
        assertEquals(View.VISIBLE, verify.enter_code_fail!!.visibility)
        // After the failed code, the member is still found under the old mobile.
        assertNotNull(memberServer.server.state.memberByMobile("0912000051"))
    }

    @Test
    fun upgradeChecksReferralCodesAndTheEmailCheckAfterwards() {
        // The referrer is level "20". Its referral code is used later and its points are checked.
        val referrer = app.member("0912000061", "abc123", "20")
        app.member("0912000062", "abc123", "10")
        app.start()
        val home = app.logIn("0912000062", "abc123")
        app.tap(home.gTicket)
        app.tap(app.dialog()!!.findViewById(R.id.upgrade))
        val page = app.shown<MemberUpgradeFragment>()!!
        val v = page.view!!
        app.type(v.findViewById(R.id.mail_edit), "abc@")
        app.tap(v.findViewById(R.id.confirm_button))
        assertEquals(listOf("請輸入真實姓名", "請輸入生日", "格式錯誤，請重新輸入"),
            listOf(R.id.name_err, R.id.birthday_error, R.id.mail_error).map { shownText(v.findViewById(it)) })
        app.type(v.findViewById(R.id.name_edit), "林小華")
        app.tap(v.findViewById(R.id.birthday_edit))
        pick(app)
        // An empty email is accepted, as the later success shows.
        app.type(v.findViewById(R.id.mail_edit), "")
        app.type(v.findViewById(R.id.recommend_edit), "ZZZZZZ")
        app.tap(v.findViewById(R.id.confirm_button))
        assertEquals("推薦人代碼有誤，請重新輸入", app.dialogText())
        app.tapDialog()
        // The wrong referral code left the member at level "10".
        assertEquals("10", memberServer.server.state.memberByMobile("0912000062")!!.level)
        app.type(v.findViewById(R.id.recommend_edit), referrer.referralCode)
        app.tap(v.findViewById(R.id.confirm_button))
        val success = app.shown<MemberUpgradeSuccessFragment>()!!
        val m = memberServer.server.state.memberByMobile("0912000062")!!
        assertEquals(150, m.points(memberServer.server.state.today()))
        assertEquals(50, referrer.points(memberServer.server.state.today()))

        // "start using" leads home; there a wrong email is refused in place
        app.tap(success.btn_start_use)
        app.tap(app.shown<MemberFragment>()!!.memberName)
        val upd = app.shown<MemberUpdateFragment>()!!
        // Row 6 is the email row.
        app.tap(row(upd, 6).editButton)
        val email = row(upd, 6).editValue
        email.requestFocus()
        app.type(email, "bad@mail")
        app.tap(upd.view!!.findViewById(R.id.tvConfirm))
        assertEquals(View.VISIBLE, upd.view!!.findViewById<View>(R.id.tvConfirm).visibility)
        // m is the server's live member, so its still-empty email shows the bad address was never
        // saved.
        assertEquals("", m.email)
        assertNotNull(MyApp.instance.loginManager.userInfo)
    }

    @Test
    fun saysSoWhenTheAddressListCannotLoad() {
        app.member("0912000071", "abc123", "10")
        app.start()
        val home = app.logIn("0912000071", "abc123")
        // Stopped after login, so only the profile's own requests fail.
        memberServer.server.stop()
        app.tap(home.memberName)
        assertNotNull(app.shown<MemberUpdateFragment>())
        assertTrue(app.waitFor { app.dialogText() == app.activity.getString(R.string.fail_message_network) })
    }
}
