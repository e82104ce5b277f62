/*
 * Runs the api layer against the stub member server started by the rule. It asks for an SMS code
 * for one mobile, reads the code the stub issued, registers with it, signs in, then signs in with
 * a wrong password. Each call goes through await, which turns the callback that fired into an
 * outcome string paired with the response.
 */
package com.lanrivio.memberapp.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiCallerServerTest {
    @get:Rule
    val memberServer = MemberServerRule()

    @Test
    fun registersWithTheSmsCodeThenSignsInAndAWrongPasswordFails() {
        val mobile = "0911222333"
        assertEquals("success", ApiCaller(Phoneverification()).setRequest(Phoneverification.Request(mobile))
            .await<Phoneverification.Response>().first)

        // The code is read from the stub's own records, so no SMS is involved; !! fails the test
        // if verification stored no code for this mobile.
        val code = memberServer.server.lastCode(mobile)!!
        val (created, reg) = ApiCaller(Createmember())
            .setRequest(Createmember.Request(mobile, code, "abc123", "robolectric"))
            .await<Createmember.Response>()
        assertEquals("success", created)
        // A newly created member comes back at level "10" with a non-empty jwt.
        assertEquals("10", (reg as Createmember.Response).data.level)
        assertTrue(reg.jwt.isNotEmpty())

        val (signedIn, login) = ApiCaller(SignIn()).setRequest(SignIn.Request(mobile, "abc123", "robolectric"))
            .await<SignIn.Response>()
        assertEquals("success", signedIn)
        assertEquals(mobile, (login as SignIn.Response).data.mobile)

        // A wrong password reaches isFail, not isNetworkError, so the outcome is "fail" and the
        // response is still present.
        val (failed, wrong) = ApiCaller(SignIn()).setRequest(SignIn.Request(mobile, "wrong1", "robolectric"))
            .await<SignIn.Response>()
        assertEquals("fail", failed)
        // The response carries result code "0101" for the wrong password.
        assertEquals("0101", wrong!!.result)
    }
}
