/*
 * Tests of the profile screens reached from the member home. They cover editing email and address
 * in the member data list, changing the password, changing the mobile with an SMS code, and
 * upgrading from level "10" to "20". Each test acts through the UI, then checks the stub server's
 * member record or the screen that follows. The password and mobile tests log in again with the
 * new value to prove the change took effect. The companion's row and pick are shared with other
 * test classes: row forces a layout of the data list so a holder exists for a position, and pick
 * turns a dialog's NumberPicker wheels and presses its confirm text.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberDataAdapter
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.Address

/** The profile jobs of the member area: member info, password, mobile, upgrade. */
@RunWith(RobolectricTestRunner::class)
class MemberProfileJobsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }


    @Test
    fun updatesEmailAndAddressAndShowsThemAgain() {
        app.member("0912000001", "abc123", "20").apply {
            name = "王小明"; gender = "male"; birthday = "19900101"; email = "old@mail.com"
            address = Address("105", "台北市", "松山區", "民生東路1號")
        }
        app.start()
        val home = app.logIn("0912000001", "abc123")
        app.tap(home.memberName)
        var page = app.shown<MemberUpdateFragment>()!!
        // Row 1 of the member data list shows the name.
        assertEquals("王小明", row(page, 1).value.text.toString())

        // email, edited in place and saved
        app.tap(row(page, 6).editButton)
        val email = row(page, 6).editValue
        // The email field gets an email-address keyboard once it is in edit mode.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.inputType)
        email.requestFocus()
        app.type(email, "new@mail.com")
        app.tap(page.view!!.findViewById(R.id.tvConfirm))
        // The save is checked on the server's record, and the same m is checked again after the
        // address edit.
        val m = memberServer.server.state.memberByMobile("0912000001")!!
        assertEquals("new@mail.com", m.email)

        // address: the picker's second city, its third district
        app.tap(row(page, 7).editButton)
        val holder = row(page, 7)
        // The picker is opened by sending a touch-down at (1, 1) to the field instead of a tap;
        // settle then lets the dialog appear.
        holder.editValue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        app.settle(300)
        // Wheel indexes 1 and 2 give 新北市 and 永和區, stored with zip code 234 as asserted below.
        pick(app, 1, 2)
        val street = row(page, 7).editAddress
        street.requestFocus()
        app.type(street, "中正路5號")
        app.tap(page.view!!.findViewById(R.id.tvConfirm))
        assertEquals(listOf("234", "新北市", "永和區", "中正路5號"),
            m.address.let { listOf(it.zipCode, it.city, it.district, it.address) })

        // shown again: leave the page and open it afresh
        app.tap(page.view!!.findViewById(R.id.llBack))
        app.tap(app.shown<MemberFragment>()!!.memberName)
        page = app.shown<MemberUpdateFragment>()!!
        assertEquals("new@mail.com", row(page, 6).value.text.toString())
        assertEquals("新北市 永和區", row(page, 7).value.text.toString())
        assertEquals("中正路5號", row(page, 7).address.text.toString())

        // the delete-account request
        app.tap(row(page, 8).editButton)
        assertTrue(app.dialogText()!!, app.dialogText()!!.contains("一但刪除，您的帳戶將無法恢復"))
    }

    @Test
    fun changesPasswordThenLogsInWithTheNewOne() {
        app.member("0912000002", "abc123", "10")
        app.start()
        val home = app.logIn("0912000002", "abc123")
        app.tap(home.memberName)
        app.tap(row(app.shown<MemberUpdateFragment>()!!, 2).editButton)
        val page = app.shown<MemberPasswordChangeFragment>()!!
        app.type(page.oldPassword, "zzz999")
        app.type(page.newPassword, "new456")
        app.type(page.confirmPassword, "new456")
        app.tap(page.btnNext)
        // A wrong old password is reported inline in passwordError, and the page stays put for
        // another try.
        assertEquals("舊密碼錯誤，請重新輸入", page.passwordError!!.text.toString())
        app.type(page.oldPassword, "abc123")
        app.tap(page.btnNext)
        // A successful change logs the member out and returns to the login page, where the new
        // password must work.
        assertEquals("密碼修改完成，請重新登入會員", app.dialogText())
        app.tapDialog()
        assertNotNull(app.shown<MemberLoginFragment>())
        assertEquals(false, MyApp.instance.loginManager.isLogin)
        app.logIn("0912000002", "new456")
    }

    @Test
    fun changesMobileWithTheSmsCodeThenLogsInWithTheNewOne() {
        app.member("0912000003", "123abc", "10")
        app.start()
        val home = app.logIn("0912000003", "123abc")
        app.tap(home.memberName)
        app.tap(row(app.shown<MemberUpdateFragment>()!!, 1).editButton)
        val page = app.shown<MemberPhoneChangeFragment>()!!
        // the first field asks for the password, as the server checks it, and hides it as typed
        val idRow = page.view!!.findViewById<View>(R.id.layout_id)
        // The field's label is taken as the TextView just before layout_id in the same parent.
        val label = (idRow.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(idRow) - 1) as TextView }
        assertEquals(listOf("密碼", "請輸入密碼", "忘記密碼？"),
            listOf(label.text, page.idEdit!!.hint, page.view!!.findViewById<TextView>(R.id.tvForgetPassword).text).map { it.toString() })
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, page.idEdit!!.inputType)
        app.type(page.idEdit, "123abc")
        app.type(page.mobileEdit, "0987000003")
        app.tap(page.btnNext)
        val verify = app.shown<MemberRegPhoneVerifyFragment>()!!
        // The stub server records the code it sent to the new mobile in lastCodes, keyed by that
        // mobile.
        val code = memberServer.server.state.lastCodes["0987000003"]!!
        app.type(verify.view!!.findViewById(R.id.edit_verify), code)
        // No button is tapped after the code is typed; entering it and settling completes the
        // change.
        app.settle()
        assertEquals("手機修改完成\n請重新登入會員", app.dialogText())
        app.tapDialog()
        assertNotNull(app.shown<MemberLoginFragment>())
        app.logIn("0987000003", "123abc")
    }

    @Test
    fun upgradesToTheSimpleLevelAndShowsTheBonuses() {
        app.member("0912000004", "abc123", "10")
        app.start()
        val home = app.logIn("0912000004", "abc123")
        app.tap(home.gPointChange)
        // For this level "10" member, the points-exchange link opens a dialog with an upgrade
        // button.
        app.tap(app.dialog()!!.findViewById(R.id.upgrade))
        var page = app.shown<MemberUpgradeFragment>()!!
        // leaving asks first
        app.tap(page.view!!.findViewById(R.id.llBack))
        assertTrue(app.dialogText()!!.contains("離開頁面需重新填寫資料"))
        // The negative button keeps the user on the page with the form intact.
        app.tapDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        val v = page.view!!
        app.type(v.findViewById(R.id.name_edit), "陳美麗")
        app.tap(v.findViewById(R.id.birthday_edit))
        // The birthday picker is submitted at the value it opens with.
        pick(app)
        app.tap(v.findViewById(R.id.address_button_layout))
        // Wheel indexes 2 and 2 give 台中市 and 南屯區, with zip code 408 as asserted below.
        pick(app, 2, 2)
        app.type(v.findViewById(R.id.address_edit), "公益路1號")
        app.tap(v.findViewById(R.id.confirm_button))
        assertNotNull(app.shown<MemberUpgradeSuccessFragment>())
        val success = app.shown<MemberUpgradeSuccessFragment>()!!
        assertEquals("+100", success.textUpgradeBonus!!.text.toString())
        assertEquals("推薦好友再贈 50 點", success.sharebonus!!.text.toString())
        val m = memberServer.server.state.memberByMobile("0912000004")!!
        assertEquals("20", m.level)
        // The record holds the typed name, the picked address and gender "female", although this
        // test makes no gender input.
        assertEquals(listOf("陳美麗", "female", "408", "台中市", "南屯區"),
            listOf(m.name, m.gender, m.address.zipCode, m.address.city, m.address.district))
        // The app's own login info is also at level "20" without a new login.
        assertEquals("20", MyApp.instance.loginManager.userInfo!!.level)
    }

    companion object {
        /** The view holder of row [index] of the member data list, scrolled into view. */
        fun row(page: MemberUpdateFragment, index: Int): MemberDataAdapter.ViewHolder {
            val list = page.view!!.findViewById<RecyclerView>(R.id.member_info_list)
            // Scrolling, then measuring at width 1080 with an unbounded height and laying out,
            // makes the list bind the row at index; without the layout pass the lookup finds no
            // holder and the cast fails.
            list.scrollToPosition(index)
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.UNSPECIFIED))
            list.layout(0, 0, list.measuredWidth, list.measuredHeight)
            return list.findViewHolderForAdapterPosition(index) as MemberDataAdapter.ViewHolder
        }

        /** Turns the showing picker's wheels to [indexes], as a user scrolls them, and submits. */
        fun pick(app: AppDriver, vararg indexes: Int) {
            // Relies on the dialog layout: content's first child holds a bar at child 0 and the
            // wheels at child 1.
            val root = (app.dialog()!!.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup
            val wheels = root.getChildAt(1) as ViewGroup
            // Called through reflection with notify set to true, so the picker fires its
            // value-change listener as a user's scroll does; NumberPicker's public setValue does
            // not notify.
            val turn = NumberPicker::class.java.getDeclaredMethod("setValueInternal", Int::class.java, Boolean::class.java)
                .apply { isAccessible = true }
            indexes.forEachIndexed { i, value ->
                val wheel = (0 until wheels.childCount).map { wheels.getChildAt(it) }.filterIsInstance<NumberPicker>()[i]
                turn.invoke(wheel, value, true)
            }
            // The bar's child 2 is the submit text; with no indexes, the wheels keep their values
            // and only this submit happens.
            app.tap((root.getChildAt(0) as ViewGroup).getChildAt(2) as TextView)
        }
    }
}
