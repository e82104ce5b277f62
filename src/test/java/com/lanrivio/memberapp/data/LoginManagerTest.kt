/*
 * Checks how LoginManager persists a member in the "login_info" shared preferences. signIn writes
 * the member and jwt, and a new manager on the same application reads them back. signOut removes
 * the member data but leaves three flag keys. The tests read the prefs file directly to see what
 * is actually stored.
 */
package com.lanrivio.memberapp.data

import android.content.Context
import com.lanrivio.memberapp.model.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("login_info", Context.MODE_PRIVATE)

    private val member = UserInfo(
        level = "20", levelName = "饗樂會員", mobile = "0912345678", name = "王小明",
        address = UserInfo.Address(city = "臺北市"), referralCode = "R123", totalBonus = 120
    )

    @Test
    fun signInStoresTheMemberEncryptedAndANewManagerReadsItBack() {
        LoginManager(app).signIn(member, "jwt-1")

        // The stored mobile differs from the plain number, so the value is encoded before it is
        // written.
        assertNotEquals("0912345678", prefs.getString(LoginManager.PrefsKey.MOBILE, null))
        val again = LoginManager(app)
        assertTrue(again.isLogin)
        assertEquals("jwt-1", again.jwt)
        // Setting identityNo, gender, birthday and email to empty strings on the read-back copy
        // leaves them out of the comparison; every other field must round-trip.
        assertEquals(member.copy(), again.userInfo!!.copy(identityNo = "", gender = "", birthday = "", email = ""))
        // A member stored with level "20" reads back as MemberType.Simple.
        assertEquals(LoginManager.MemberType.Simple, again.memberType)
    }

    @Test
    fun signOutClearsTheMemberButKeepsThePageFlags() {
        val manager = LoginManager(app)
        manager.signIn(member, "jwt-1")
        manager.isTeachingPageShow = true
        manager.isOrderPageShow = true
        // IS_SCREENSHOT is written straight into prefs so the test can check that signOut leaves
        // it too.
        prefs.edit().putBoolean(LoginManager.PrefsKey.IS_SCREENSHOT, true).apply()

        manager.signOut()

        assertFalse(manager.isLogin)
        assertEquals(LoginManager.MemberType.Non, manager.memberType)
        // Exact set equality: any member key still present after signOut fails here.
        assertEquals(
            setOf(
                LoginManager.PrefsKey.IS_SCREENSHOT,
                LoginManager.PrefsKey.TEACHING_PAGE_SHOW,
                LoginManager.PrefsKey.ORDER_PAGE_SHOW
            ),
            prefs.all.keys
        )
        // A fresh manager finds no user, so the removal reached storage and not only this
        // instance.
        assertNull(LoginManager(app).userInfo)
    }
}
