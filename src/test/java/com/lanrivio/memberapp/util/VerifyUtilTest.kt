/*
 * Checks the phone, password and mail validators in VerifyUtil, each with one accepted value and,
 * for the first two, a list of rejected ones. Each rejected value is passed as the assertion
 * message, so a failure names the value that got through.
 */
package com.lanrivio.memberapp.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerifyUtilTest {
    @Test
    fun mobileNeedsTenDigitsStartingWith09() {
        assertTrue(VerifyUtil.mobile("0912345678"))
        // Rejected: nine digits, eleven digits, a 08 prefix and a dash.
        listOf("091234567", "09123456789", "0812345678", "09-2345678").forEach {
            assertFalse(it, VerifyUtil.mobile(it))
        }
    }

    @Test
    fun passwordNeedsSixToTwelveLettersAndDigitsWithBoth() {
        assertTrue(VerifyUtil.pwd("abc123"))
        // Rejected: letters only, digits only, four characters, thirteen characters and a space.
        listOf("abcdef", "123456", "ab12", "abc123abc1234", "abc 123").forEach {
            assertFalse(it, VerifyUtil.pwd(it))
        }
    }

    @Test
    fun mailNeedsAnAddressWithADomain() {
        assertTrue(VerifyUtil.mail("user@example.com"))
        assertFalse(VerifyUtil.mail("user@"))
    }
}
