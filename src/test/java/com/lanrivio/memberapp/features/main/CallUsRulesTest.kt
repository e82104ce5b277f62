/*
 * Checks the call-us form's checks while logged out. Each empty field shows the required message,
 * a malformed phone or mail shows the format message, content made only of spaces counts as empty,
 * and nothing reaches the server until every check passes. error() returns a field's message only
 * while its view is VISIBLE, so null means no error is shown. A valid send opens the confirmation
 * dialog and stores a single message with its content trimmed.
 */
package com.lanrivio.memberapp.features.main

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallUsRulesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun theFormRequiresEveryFieldAndChecksPhoneAndMail() {
        app.start()
        app.tap(app.activity.llCallUs)
        val form = requireNotNull(app.shown<CallUsFragment>())
        val v = form.requireView()
        fun edit(id: Int) = v.findViewById<EditText>(id)
        fun error(id: Int) = v.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        // logged out, nothing is filled in or locked
        assertEquals(listOf("", "", ""), listOf(R.id.edtName, R.id.edtPhone, R.id.edtMail).map { edit(it).text.toString() })
        assertTrue(edit(R.id.edtPhone).isEnabled)

        app.tap(form.btnSend)
        // All four errors show on the first send with every field empty.
        assertEquals(List(4) { "此欄位為必填" }, listOf(R.id.errName, R.id.errPhone, R.id.errMail, R.id.errContent).map { error(it) })

        app.type(edit(R.id.edtName), "林小姐")
        // Typing a name hides its error at once, without a resend.
        assertNull(error(R.id.errName))
        // A landline number fails the phone check, just as "lin@" fails the mail check.
        app.type(edit(R.id.edtPhone), "0212345678")
        app.type(edit(R.id.edtMail), "lin@")
        // Two spaces count as empty content.
        app.type(edit(R.id.edtContent), "  ")
        app.tap(form.btnSend)
        assertEquals(listOf(null, "格式錯誤", "格式錯誤", "此欄位為必填"),
            listOf(R.id.errName, R.id.errPhone, R.id.errMail, R.id.errContent).map { error(it) })
        // The failed send stored no message and opened no dialog.
        assertTrue(memberServer.server.state.messages.isEmpty())
        assertNull(app.dialogText())

        app.type(edit(R.id.edtPhone), "0987654321")
        app.type(edit(R.id.edtMail), "lin@example.com")
        // The spaces around the text are trimmed before the message is stored.
        app.type(edit(R.id.edtContent), " 外送範圍？ ")
        app.tap(form.btnSend)
        assertEquals("您的訊息已經成功送出\n我們會盡快回覆", app.dialogText())
        val held = memberServer.server.state.messages.single()
        assertEquals(listOf("林小姐", "0987654321", "lin@example.com", "外送範圍？"),
            listOf(held["name"], held["mobile"], held["email"], held["content"]))
    }
}
