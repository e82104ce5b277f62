/*
 * Describes the contact-us endpoint, which posts a name, mobile, email and message content as
 * JSON. The reply holds only result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Contactus:BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath+"contactus/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    /**
     * This is typed as KClass<out ApiResponse>, unlike the other endpoints' KClass<Response>, but
     * the getter still returns Response::class.
     */
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class
    data class Request(val name:String, val mobile:String, val email:String,val content: String ): ApiRequest()

    data class Response(override val result: String,
                        override val message: String): ApiResponse()
}
