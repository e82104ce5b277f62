package com.lanrivio.memberapp.features.main

import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppShellStartTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun aLoggedInStartSendsThePushTokenAndTheUseAndReloadsTheMember() {
        val member = app.member("0911222333", "abc123")
        app.startShell().also { app.logIn("0911222333", "abc123") }.pause().stop().destroy()
        // what the server holds changes while the app is closed
        synchronized(memberServer.server.state) {
            member.fcmToken = "stale"
            member.name = "王小明"
            member.usedAt.clear()
        }

        app.startShell()
        assertTrue("push token sent", app.waitFor { member.fcmToken != "stale" })
        assertNotEquals("stale", member.fcmToken)
        assertEquals(1, member.usedAt.size)
        assertTrue(app.waitFor { MyApp.instance.loginManager.userInfo?.name == "王小明" })
    }
}
