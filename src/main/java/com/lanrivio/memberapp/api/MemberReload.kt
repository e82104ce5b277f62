/*
 * Describes the member reload endpoint. It sends no request body, and the reply carries the
 * member's details as a UserInfo next to the shared result and message fields.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UserInfo
import kotlin.reflect.KClass

class MemberReload : BaseApi() {

    override val apiPath: String
        get() = "${StaticData.apiPath}member/reload/v1"
    override val contentType: ContentType
        get() = ContentType.EMPTY
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Response(
        override val result: String,
        override val message: String,
        val data:UserInfo
    ) : ApiResponse()
}
