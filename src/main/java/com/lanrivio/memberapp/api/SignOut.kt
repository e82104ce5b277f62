/*
 * Describes the member sign-out call for the api layer: its path under the shared api root, a JSON
 * body carrying the push token, and a response holding only the result code and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class SignOut : BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}member/signout/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    /**
     * token: the push token to stop sending to; empty for none.
     */
    data class Request(val token: String) : ApiRequest()

    data class Response(
        override val result: String,
        override val message: String
    ) : ApiResponse()
}
