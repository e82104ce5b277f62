/*
 * Defines the order cancel endpoint for BaseApi: a JSON content type, a path under
 * StaticData.apiPath, and a Response that carries only result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderCancel : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "onlineorder/cancel/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class

    /**
     * orderNo names the order to cancel.
     */
    data class Request(
        val orderNo: String,
    ) : ApiRequest()

    data class Response(
        override val result: String,
        override val message: String,
    ) : ApiResponse()
}
