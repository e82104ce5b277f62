/*
 * Registers members through the app against the stub server, going from the member tab's login
 * page through the terms and the info form to the SMS code page. Each test reaches the info page
 * with openInfoPage and fills it with fillInfo. The tests check the form's inline errors, the
 * server's refusals, the code boxes and resend. They also check that a finished registration signs
 * the member in and shows the upgrade dialog only once.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.components.UpgradeDialog
import com.lanrivio.memberapp.features.setting.MemberTermsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemberRegisterTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    /**
     * Read from the current activity on each use.
     */
    private val res get() = app.activity.resources

    /** From the member tab's login page through the terms to the info page. */
    private fun openInfoPage(): MemberRegInfoFragment {
        app.tap(app.activity.llMemberInfo)
        app.tap(requireNotNull(app.shown<MemberLoginFragment>()).btnReg)
        val terms = requireNotNull(app.shown<MemberTermsFragment>()) { "no terms page" }
        val agree = terms.view!!.findViewById<View>(R.id.btnAgree)
        // isShown is false if the button or any of its parents is not visible.
        assertTrue("no agree button under the terms", agree.isShown)
        app.tap(agree)
        return requireNotNull(app.shown<MemberRegInfoFragment>()) { "no info page" }
    }

    /**
     * Fills the three fields and taps next. Callers check which page or errors follow.
     */
    private fun fillInfo(info: MemberRegInfoFragment, phone: String, password: String, confirm: String) {
        app.type(info.edphone, phone)
        app.type(info.edpassword, password)
        app.type(info.edpasswordcheck, confirm)
        app.tap(info.btnNext)
    }

    private fun typeCode(page: MemberRegPhoneVerifyFragment, code: String) =
        app.type(page.view!!.findViewById<EditText>(R.id.edit_verify), code)

    /**
     * Returns null for a missing or hidden view, so a hidden error fails an equality check against
     * any expected text.
     */
    private fun shownError(view: TextView?): String? = view?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun registersThroughTermsInfoAndSmsCodeAndLandsSignedInWithTheUpgradeDialogOnce() {
        app.start()
        fillInfo(openInfoPage(), "0922333444", "abc123", "abc123")
        // The wait's result is not checked here. If the page never came, the next line fails with
        // the shown dialog's text.
        app.waitFor { app.shown<MemberRegPhoneVerifyFragment>() != null }
        val verify = requireNotNull(app.shown<MemberRegPhoneVerifyFragment>()) { "no SMS code page: ${app.dialogText()}" }
        // This is the code the stub server issued for this mobile, so it is right by construction.
        typeCode(verify, requireNotNull(memberServer.server.lastCode("0922333444")))

        assertTrue(app.waitFor { app.shown<MemberFragment>() != null })
        app.settle()
        // The member exists on the server only once the code is accepted, unlike in the wrong-code
        // test.
        assertEquals("abc123", memberServer.server.state.memberByMobile("0922333444")?.password)
        assertEquals("0922333444", MyApp.instance.loginManager.userInfo?.mobile)
        val dialog = requireNotNull(app.shown<UpgradeDialog>()) { "no upgrade dialog on the member home" }
        app.tap(dialog.ivClose)
        assertNull(app.shown<UpgradeDialog>())

        // back to the member home later: no second upgrade dialog
        app.tap(app.activity.llLanrivioIndex)
        app.tap(app.activity.llMemberInfo)
        assertNotNull(app.shown<MemberFragment>())
        assertNull(app.shown<UpgradeDialog>())
    }

    @Test
    fun infoPageChecksEveryFieldInlineAndATakenMobileIsRefused() {
        app.member("0911222333", "abc123")
        app.start()
        val info = openInfoPage()

        // With every field empty, each field shows its prompt text and the code page never opens.
        fillInfo(info, "", "", "")
        assertEquals(res.getString(R.string.sign_phone_title), shownError(info.phone_err))
        assertEquals(res.getString(R.string.sign_password_title), shownError(info.password_err))
        assertEquals(res.getString(R.string.sign_password_confirm_title), shownError(info.password_check_err))
        assertNull(app.shown<MemberRegPhoneVerifyFragment>())

        // A mobile the form refuses, a password that fails its rule, and a confirmation that
        // differs.
        fillInfo(info, "0812345678", "abcdef", "abcdeg")
        assertEquals(res.getString(R.string.fail_format_input_again), shownError(info.phone_err))
        assertEquals(res.getString(R.string.fail_password_verify), shownError(info.password_err))
        assertEquals(res.getString(R.string.sign_password_confirm_check_description), shownError(info.password_check_err))
        assertNull(app.shown<MemberRegPhoneVerifyFragment>())

        // the server's "0201": the mobile is taken, shown inline and in a dialog
        fillInfo(info, "0911222333", "abc123", "abc123")
        // The refusal needs a server round trip, hence the wait for the dialog.
        app.waitFor { app.dialog() is androidx.appcompat.app.AlertDialog }
        assertEquals(res.getString(R.string.fail_mobile_repeat), shownError(info.phone_err))
        assertEquals(res.getString(R.string.fail_mobile_repeat), app.dialogText())
        app.tapDialog()
        assertNull(app.shown<MemberRegPhoneVerifyFragment>())

        // leaving by a bottom tab asks first, then leaves
        app.tap(app.activity.llLanrivioIndex)
        assertTrue(app.dialog()?.let { app.texts(it.window!!.decorView) }.orEmpty().contains("確定要結束註冊？"))
        // The pager stays on page 0 while the question is up and moves to page 2 only after
        // tapDialog confirms.
        assertEquals(0, app.activity.vpMain.currentItem)
        app.tapDialog()
        assertEquals(2, app.activity.vpMain.currentItem)
    }

    @Test
    fun aWrongCodeMarksTheBoxesAndResendSendsANewCode() {
        app.start()
        fillInfo(openInfoPage(), "0922333444", "abc123", "abc123")
        app.waitFor { app.shown<MemberRegPhoneVerifyFragment>() != null }
        val verify = requireNotNull(app.shown<MemberRegPhoneVerifyFragment>())
        val first = requireNotNull(memberServer.server.lastCode("0922333444"))
        // Any code other than the issued one: if the first code is "000000", "111111" is used.
        val wrong = if (first == "000000") "111111" else "000000"

        // the hidden field's digits show one per box
        typeCode(verify, "123")
        val boxes = listOf(R.id.verify_number_1, R.id.verify_number_2, R.id.verify_number_3, R.id.verify_number_4,
            R.id.verify_number_5, R.id.verify_number_6).map { verify.view!!.findViewById<EditText>(it).text.toString() }
        // Three digits fill the first three of the six boxes and leave the rest empty.
        assertEquals(listOf("1", "2", "3", "", "", ""), boxes)

        typeCode(verify, wrong)
        app.waitFor { verify.enter_code_fail?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, verify.enter_code_fail?.visibility)
        // A wrong code neither creates the member nor logs in.
        assertNull(memberServer.server.state.memberByMobile("0922333444"))
        assertFalse(MyApp.instance.loginManager.isLogin)

        // the resend link at the end of the hint sends another code
        val text = verify.resend_text!!.text as Spanned
        // single() throws unless the hint holds exactly one clickable span.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(verify.resend_text!!)
        // The code is stored under the "register:" key for the mobile. Waiting until it differs
        // from the first code shows that a new one was issued.
        app.waitFor { memberServer.server.state.codes["register:0922333444"]?.code != first }
        val second = requireNotNull(memberServer.server.state.codes["register:0922333444"]).code
        assertNotEquals(first, second)

        typeCode(verify, second)
        // The second code completes the registration.
        assertTrue(app.waitFor { app.shown<MemberFragment>() != null })
    }
}
