/*
 * Describes the endpoint that returns a JWT. It gives the base class a versioned path under the
 * shared API root, an empty body type and its response class.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class GetTableToken : BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}getTableToken/v1"
    override val contentType: ContentType
        get() = ContentType.EMPTY
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Response(
        val jwt: String,
        override val result: String,
        override val message: String
    ) : ApiResponse()
}
