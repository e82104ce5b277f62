/*
 * Describes a JSON order endpoint that is given a mobile barcode and answers whether it exists.
 * The answer comes back as a boolean inside Response.data.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class CheckbarCodeExist:BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath+"order/checkbarCodeExist/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class
    data class Request(val mobileBarcode: String): ApiRequest()

    data class Response(override val result: String,
                        override val message: String, val data:Data): ApiResponse()

    /**
     * Data is nested in CheckbarCodeExist rather than in Response, so outside code names it
     * CheckbarCodeExist.Data.
     */
    data class Data(val isExist: Boolean)
}
