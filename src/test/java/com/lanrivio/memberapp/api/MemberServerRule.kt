package com.lanrivio.memberapp.api

import android.os.Looper
import com.lanrivio.memberapp.data.StaticData
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubserver.MemberServer

/** Runs the member server stand-in for one test, with the app's api pointed at it. */
class MemberServerRule : ExternalResource() {
    val server = MemberServer()

    override fun before() {
        System.setProperty(StaticData.API_HOST_PROPERTY, server.start().removePrefix("http://"))
    }

    override fun after() {
        server.stop()
        System.clearProperty(StaticData.API_HOST_PROPERTY)
    }
}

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

