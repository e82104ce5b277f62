/*
 * Walks the forgotten-password flow from the member tab against the stub server: the phone page,
 * the SMS code page, a birthday check for members with a birthday, then the new-password page.
 * Each helper drives one page and then waits for the next page or that page's error, so the tests
 * assert on whatever is shown afterwards. shownError gives a message only while its view is
 * VISIBLE. Codes come from memberServer.server.lastCode, and one test removes the stored code
 * under the state lock so it lapses before the reset is sent.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class MemberForgetPasswordTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    /**
     * A getter, so the resources come from whichever activity app holds at the time of the call.
     */
    private val res get() = app.activity.resources

    /**
     * Starts from the member tab's login page and follows its forgot-password button; fails if
     * that page doesn't appear.
     */
    private fun openForgetPage(): MemberForgetPasswordFragment {
        app.tap(app.activity.llMemberInfo)
        app.tap(requireNotNull(app.shown<MemberLoginFragment>()).btnForgetPassword)
        return requireNotNull(app.shown<MemberForgetPasswordFragment>()) { "no forgot-password page" }
    }

    private fun sendPhone(page: MemberForgetPasswordFragment, phone: String) {
        app.type(page.edit_phone, phone)
        app.tap(page.btn_next)
        // Waits for either the code page or a visible phone error; the result is ignored, so the
        // test's next assertions show which one came.
        app.waitFor { app.shown<MemberRegPhoneVerifyFragment>() != null || page.phone_err?.visibility == View.VISIBLE }
    }

    private fun typeCode(page: MemberRegPhoneVerifyFragment, code: String) {
        // view!! requires the code page to still have its view.
        app.type(page.view!!.findViewById<EditText>(R.id.edit_verify), code)
        app.waitFor {
            // Any of three outcomes ends the wait: the wrong-code mark, the new-password page or
            // the birthday check.
            page.enter_code_fail?.visibility == View.VISIBLE ||
                app.shown<MemberForgetInfoFragment>() != null || app.shown<MemberPasswordCheckBirthday>() != null
        }
    }

    private fun setPassword(page: MemberForgetInfoFragment, password: String, confirm: String) {
        app.type(page.edpassword, password)
        app.type(page.edpasswordcheck, confirm)
        // Only taps next; callers wait for any result themselves.
        app.tap(page.btnNext)
    }

    private fun shownError(view: TextView?): String? = view?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Picks [date] in the birthday picker the page opens, and submits it. */
    private fun pickBirthday(page: MemberPasswordCheckBirthday, date: LocalDate) {
        app.tap(page.edit_birthday)
        val picker = requireNotNull(app.dialog()) { "no date picker" }
        // The wheels are taken depth first as year, month and day.
        val wheels = mutableListOf<NumberPicker>()
        fun collect(v: View) {
            if (v is NumberPicker) wheels += v
            else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) }
        }
        collect(picker.window!!.decorView)
        wheels[0].value = date.year
        // The month wheel is set to monthValue - 1, so June (6) is set as 5.
        wheels[1].value = date.monthValue - 1
        wheels[2].value = date.dayOfMonth
        val submit = mutableListOf<View>()
        fun find(v: View) {
            // The submit view is found by the make_sure string, not by an id; single() requires
            // exactly one match.
            if (v is TextView && v.text.toString() == res.getString(R.string.make_sure)) submit += v
            else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        find(picker.window!!.decorView)
        app.tap(submit.single())
    }

    @Test
    fun resetsAForgottenPasswordBySmsCodeAndTheNewOneLogsIn() {
        // Seeds a member whose password is abc123.
        app.member("0933444555", "abc123")
        app.start()
        sendPhone(openForgetPage(), "0933444555")
        // The failure message carries any dialog text, to show why the code page didn't open.
        val verify = requireNotNull(app.shown<MemberRegPhoneVerifyFragment>()) { "no SMS code page: ${app.dialogText()}" }
        typeCode(verify, requireNotNull(memberServer.server.lastCode("0933444555")))
        val info = requireNotNull(app.shown<MemberForgetInfoFragment>()) { "no new-password page" }
        setPassword(info, "new456", "new456")

        // waitFor covers the time the server takes to answer before the dialog shows.
        assertTrue(app.waitFor { app.dialogText() == "設定完成，請重新登入會員" })
        // Dismissing the dialog returns to the login page.
        app.tapDialog()
        assertNotNull(app.shown<MemberLoginFragment>())
        assertEquals("new456", memberServer.server.state.memberByMobile("0933444555")?.password)
        // Logging in with the new password confirms the reset from start to finish.
        app.logIn("0933444555", "new456")
    }

    @Test
    fun phoneAndNewPasswordChecksUnknownMobileAndWrongCode() {
        app.member("0933444555", "abc123")
        app.start()
        val page = openForgetPage()

        // An empty phone shows the account placeholder message.
        sendPhone(page, "")
        assertEquals(res.getString(R.string.login_account_placeholder), shownError(page.phone_err))
        // Nine digits fail the format check.
        sendPhone(page, "093344455")
        assertEquals(res.getString(R.string.fail_format_input_again), shownError(page.phone_err))
        // the server's "0317": no member with this mobile
        sendPhone(page, "0900000000")
        assertEquals(res.getString(R.string.fail_account_not_exist), shownError(page.phone_err))
        // An unknown mobile never reaches the code page.
        assertNull(app.shown<MemberRegPhoneVerifyFragment>())

        sendPhone(page, "0933444555")
        val verify = requireNotNull(app.shown<MemberRegPhoneVerifyFragment>())
        // lastCode must hold a code for this mobile once the page has been sent.
        val code = requireNotNull(memberServer.server.lastCode("0933444555"))
        // a wrong code ("0304") at the code page marks the boxes and stays
        typeCode(verify, if (code == "000000") "111111" else "000000")
        // A wrong code shows the failure mark and keeps the page open.
        assertEquals(View.VISIBLE, verify.enter_code_fail?.visibility)
        assertNull(app.shown<MemberForgetInfoFragment>())

        typeCode(verify, code)
        val info = requireNotNull(app.shown<MemberForgetInfoFragment>())
        // Empty fields give a separate message for each box.
        setPassword(info, "", "")
        assertEquals(res.getString(R.string.change_password_new), shownError(info.password_err))
        assertEquals(res.getString(R.string.sign_password_confirm_title), shownError(info.password_check_err))
        // With two different entries, the password box shows the verify message and the confirm
        // box shows the mismatch message.
        setPassword(info, "abcdef", "abcdeg")
        assertEquals(res.getString(R.string.fail_password_verify), shownError(info.password_err))
        assertEquals(res.getString(R.string.sign_password_confirm_check_description), shownError(info.password_check_err))
        // The server password is still abc123 because no reset was sent.
        assertEquals("abc123", memberServer.server.state.memberByMobile("0933444555")?.password)

        // a code that no longer holds when the reset is sent: the server's "0304"
        synchronized(memberServer.server.state) { memberServer.server.state.codes.remove("forgot:0933444555") }
        // The client checks pass, so the reset is sent, but the server no longer holds the code it
        // needs.
        setPassword(info, "new456", "new456")
        // Waits for an AlertDialog in particular, so other dialogs don't end the wait.
        app.waitFor { app.dialog() is androidx.appcompat.app.AlertDialog }
        assertEquals("簡訊驗證碼有誤，請重新輸入", app.dialogText())
        assertEquals("abc123", memberServer.server.state.memberByMobile("0933444555")?.password)
    }

    @Test
    fun aMemberWithABirthdayMustPickItBeforeSettingTheNewPassword() {
        // Thirty years back, set to day 12: every month has a 12th, and plusDays(1) stays in the
        // same month, moving the 12th to the 13th.
        val birthday = LocalDate.now().minusYears(30).withDayOfMonth(12)
        // BASIC_ISO_DATE writes yyyyMMdd with no separators, the form the server holds.
        app.member("0933444555", "abc123").birthday = birthday.format(DateTimeFormatter.BASIC_ISO_DATE)
        app.start()
        sendPhone(openForgetPage(), "0933444555")
        typeCode(requireNotNull(app.shown<MemberRegPhoneVerifyFragment>()), memberServer.server.lastCode("0933444555")!!)
        val check = requireNotNull(app.shown<MemberPasswordCheckBirthday>()) { "no birthday check" }

        app.tap(check.btn_next)
        // Pressing next before any birthday is picked shows the prompt to choose one.
        assertEquals(res.getString(R.string.forget_password_check_birthday), shownError(check.tvBirthdayerr))
        pickBirthday(check, birthday.plusDays(1))
        app.tap(check.btn_next)
        // A date one day off is refused, and the new-password page doesn't open.
        assertEquals(res.getString(R.string.forget_password_check_birthdayerr), shownError(check.tvBirthdayerr))
        assertNull(app.shown<MemberForgetInfoFragment>())

        pickBirthday(check, birthday)
        app.tap(check.btn_next)
        // Once the right date is picked, the flow goes on to the new-password page and the reset
        // takes hold on the server.
        setPassword(requireNotNull(app.shown<MemberForgetInfoFragment>()), "new456", "new456")
        assertTrue(app.waitFor { app.dialogText() == "設定完成，請重新登入會員" })
        assertEquals("new456", memberServer.server.state.memberByMobile("0933444555")?.password)
    }
}
