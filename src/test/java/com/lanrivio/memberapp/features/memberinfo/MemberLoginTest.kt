/*
 * Login tests against the stub server. A successful login stores the member's mobile in the app's
 * login manager. Each failing case must leave the user on MemberLoginFragment with a specific
 * message. The failure test reuses one login fragment for every attempt through the local
 * tryLogIn, and it stops the server only at the end because nothing restarts it.
 */
package com.lanrivio.memberapp.features.memberinfo

import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemberLoginTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun logsInWithMobileAndPasswordToTheMemberHome() {
        app.member("0912345678", "abc123")
        app.start()
        app.logIn("0912345678", "abc123")
        // After login, the login manager's user info carries the mobile that was used.
        assertEquals("0912345678", MyApp.instance.loginManager.userInfo?.mobile)
    }

    @Test
    fun emptyFieldsWrongPasswordUnknownMobileAndNoNetworkStayOnTheLoginPageWithTheirMessages() {
        app.member("0912345678", "abc123")
        app.start()
        app.tap(app.activity.llMemberInfo)
        val login = requireNotNull(app.shown<MemberLoginFragment>())
        val res = app.activity.resources

        // Types both fields, taps login, waits for an AlertDialog and returns its text, dismissing
        // the dialog so the next attempt starts from a clear screen.
        fun tryLogIn(mobile: String, password: String): String? {
            app.type(login.account, mobile)
            app.type(login.password, password)
            app.tap(login.btnLogin)
            // the loading dialog shows first; wait for the message
            app.waitFor { app.dialog() is androidx.appcompat.app.AlertDialog }
            // The text is read before also dismisses the dialog, so it is captured while the
            // dialog still shows.
            return app.dialogText().also { if (app.dialog() != null) app.tapDialog() }
        }

        // an empty field is stopped before any call, with the wrong-password message
        assertEquals(res.getString(R.string.fail_password_error), tryLogIn("", "abc123"))
        assertEquals(res.getString(R.string.fail_password_error), tryLogIn("0912345678", ""))
        // the server's "0101": wrong password
        assertEquals(res.getString(R.string.fail_password_error), tryLogIn("0912345678", "xyz789"))
        // any other failure (the server's unknown mobile)
        assertEquals(res.getString(R.string.fail_account_not_exist), tryLogIn("0987654321", "abc123"))

        // no server to answer
        memberServer.server.stop()
        // This case has to come last, as the server stays stopped for the rest of the test.
        assertEquals(res.getString(R.string.fail_message_network), tryLogIn("0912345678", "abc123"))

        // Every attempt failed, including the correct password with no server, so nobody is logged
        // in and the login page remains.
        assertFalse(MyApp.instance.loginManager.isLogin)
        assertNotNull(app.shown<MemberLoginFragment>())
    }
}
