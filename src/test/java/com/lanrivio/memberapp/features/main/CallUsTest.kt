/*
 * Checks that the call-us form copies the logged-in member's name, mobile and email, and locks the
 * phone field. It also checks that a send shows the confirmation dialog, clears the content box
 * and stores a single message on the stub server with the shown values.
 */
package com.lanrivio.memberapp.features.main

import android.widget.EditText
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallUsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun sendsTheFormPrefilledFromTheMemberAndClearsTheContent() {
        // Seeds the member with level "20" and a name and email for the form to copy.
        app.member("0933444555", "abc123", level = "20").also { it.name = "王小明"; it.email = "ming@example.com" }
        app.start()
        app.logIn("0933444555", "abc123")
        app.tap(app.activity.llCallUs)
        val form = requireNotNull(app.shown<CallUsFragment>()) { "the call-us tab shows no form" }
        val v = form.requireView()
        val name = v.findViewById<EditText>(R.id.edtName)
        val phone = v.findViewById<EditText>(R.id.edtPhone)
        val mail = v.findViewById<EditText>(R.id.edtMail)
        assertEquals(listOf("王小明", "0933444555", "ming@example.com"), listOf(name, phone, mail).map { it.text.toString() })
        // A logged-in member's phone field is disabled, so the mobile sent is always the account's
        // own.
        assertFalse(phone.isEnabled)

        app.type(v.findViewById(R.id.edtContent), "請問營業時間")
        app.tap(form.btnSend)
        assertEquals("您的訊息已經成功送出\n我們會盡快回覆", app.dialogText())
        // Only the content box is cleared; the stored message shows that the other fields were
        // sent as filled.
        assertEquals("", v.findViewById<EditText>(R.id.edtContent).text.toString())
        val held = memberServer.server.state.messages.single()
        assertEquals(listOf("王小明", "0933444555", "ming@example.com", "請問營業時間"),
            listOf(held["name"], held["mobile"], held["email"], held["content"]))
    }
}
