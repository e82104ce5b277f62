/*
 * Defines the order check endpoint, sent as JSON with an orderNo, whose reply nests a boolean
 * status inside Data.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderCheck : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "order/check/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class

    data class Request(
        val orderNo: String
    ) : ApiRequest()

    data class Response(
        val data: Data,
        override val result: String,
        override val message: String,
    ) : ApiResponse()

    /**
     * Nested under Response.data, so callers read the flag as response.data.status.
     */
    data class Data(
        val status: Boolean
    )
}
