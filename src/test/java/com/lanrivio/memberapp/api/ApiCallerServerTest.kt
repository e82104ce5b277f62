package com.lanrivio.memberapp.api

import android.os.Looper
import com.lanrivio.memberapp.data.StaticData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.MemberServer

/** Calls an api through ApiCaller and waits on the main looper for the callback it gets. */
fun <T : BaseApi.ApiResponse> ApiCaller.await(): Pair<String, BaseApi.ApiResponse?> {
    var outcome: Pair<String, BaseApi.ApiResponse?>? = null
    dispatch(object : ApiCaller.Callback<T> {
        override fun isSuccessful(response: T) { outcome = "success" to response }
        override fun isFail(response: BaseApi.ApiResponse) { outcome = "fail" to response }
        override fun isNull() { outcome = "null" to null }
        override fun isNetworkError() { outcome = "network" to null }
    }).work()
    val deadline = System.currentTimeMillis() + 15_000
    while (outcome == null && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return outcome ?: ("timeout" to null)
}

@RunWith(RobolectricTestRunner::class)
class ApiCallerServerTest {
    private val server = MemberServer()

    @Before
    fun startServer() {
        System.setProperty(StaticData.API_HOST_PROPERTY, server.start().removePrefix("http://"))
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty(StaticData.API_HOST_PROPERTY)
    }

    @Test
    fun registersWithTheSmsCodeThenSignsInAndAWrongPasswordFails() {
        val mobile = "0911222333"
        assertEquals("success", ApiCaller(Phoneverification()).setRequest(Phoneverification.Request(mobile))
            .await<Phoneverification.Response>().first)

        val code = server.lastCode(mobile)!!
        val (created, reg) = ApiCaller(Createmember())
            .setRequest(Createmember.Request(mobile, code, "abc123", "robolectric"))
            .await<Createmember.Response>()
        assertEquals("success", created)
        assertEquals("10", (reg as Createmember.Response).data.level)
        assertTrue(reg.jwt.isNotEmpty())

        val (signedIn, login) = ApiCaller(SignIn()).setRequest(SignIn.Request(mobile, "abc123", "robolectric"))
            .await<SignIn.Response>()
        assertEquals("success", signedIn)
        assertEquals(mobile, (login as SignIn.Response).data.mobile)

        val (failed, wrong) = ApiCaller(SignIn()).setRequest(SignIn.Request(mobile, "wrong1", "robolectric"))
            .await<SignIn.Response>()
        assertEquals("fail", failed)
        assertEquals("0101", wrong!!.result)
    }
}
