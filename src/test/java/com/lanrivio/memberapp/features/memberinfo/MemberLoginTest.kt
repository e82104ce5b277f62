package com.lanrivio.memberapp.features.memberinfo

import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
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
        assertEquals("0912345678", MyApp.instance.loginManager.userInfo?.mobile)
    }
}
