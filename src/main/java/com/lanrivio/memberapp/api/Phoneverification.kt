/*
 * Declares the phoneverification/v1 call: a JSON request holding only a non-null mobile string,
 * answered by a Response with no data payload, just the result and message it overrides from
 * ApiResponse.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Phoneverification : BaseApi(){
    override val apiPath: String
        get() = "${StaticData.apiPath}phoneverification/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class
    data class Request(
        val mobile: String,
    ) : ApiRequest()
    data class Response(
        override val result: String,
        override val message: String
    ) : ApiResponse()
}
