/*
 * Maps the prime log endpoint: its path appends a segment to StaticData.apiPath, and its JSON
 * response carries only result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class GetPrimeLog:BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath+"getprimelog/v1"
    override val responseModel: KClass<Response>
        get() = Response::class

    override val contentType: ContentType
        get() = ContentType.JSON

    /**
     * The mobile default reads the logged-in user through !!, so building a Request without
     * passing mobile throws when userInfo is null.
     */
    data class Request(val mobile: String = MyApp.instance.loginManager.userInfo!!.mobile, val sys: String = "android", val version: String = "1.1.27", val link: String="", val other: String): ApiRequest()

    data class Response(override val result: String, override val message: String): ApiResponse()
}
