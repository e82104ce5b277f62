/*
 * Describes the password change endpoint, which sends its body as JSON and gets back a
 * UserUpdateInfo in the data field.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UserUpdateInfo
import kotlin.reflect.KClass

class MemberResetPassword : BaseApi() {

    override val apiPath: String
        get() = "${StaticData.apiPath}member/resetpassword/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    /**
     * Holds the current password next to the new one, both as plain strings with no checks in this
     * class.
     */
    data class Request(
        val passwordOld: String,
        val password: String
    ) : ApiRequest()

    data class Response(
        override val result: String,
        override val message: String,
        val data: UserUpdateInfo
    ) : ApiResponse()

}
