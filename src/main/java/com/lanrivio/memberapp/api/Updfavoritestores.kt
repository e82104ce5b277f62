/*
 * Declares a JSON endpoint like the product one, but its Request carries only status and a code
 * that may be null.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Updfavoritestores : BaseApi() {
    override val apiPath: String get() = StaticData.apiPath+"member/updfavoritestores/v1"
    override val contentType: ContentType get() = ContentType.JSON
    data class Request(
        val status:String,
        val code: String?
    ) : ApiRequest()
    data class Response(
        override val result: String,
        override val message:String
    ) : ApiResponse()
    override val responseModel: KClass<Response> get() = Response::class

}
