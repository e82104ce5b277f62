/*
 * Declares an endpoint whose Request sends status, code and itemType, and whose Response holds
 * only result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Updfavoriteproduct : BaseApi() {
    override val apiPath: String get() = StaticData.apiPath+"member/updfavoriteproduct/v1"
    override val contentType: ContentType get() = ContentType.JSON
    data class Request(
        val status:String,
        val code:String,
        val itemType:Int
    ) : ApiRequest()
    /**
     * Adds no fields beyond the result and message that ApiResponse requires.
     */
    data class Response(
        override val result: String,
        override val message:String
    ) : ApiResponse()
    override val responseModel: KClass<Response> get() = Response::class

}
