/*
 * Describes the member update endpoint, which sends a JSON body and gets back a UserUpdateInfo in
 * its data field.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UserInfo
import com.lanrivio.memberapp.model.UserUpdateInfo
import kotlin.reflect.KClass

class MemberUpdate : BaseApi() {

    override val contentType: ContentType
        get() = ContentType.JSON
    override val apiPath: String
        get() = "${StaticData.apiPath}member/update/v1"
    override val responseModel: KClass<Response>
        get() = Response::class

    /**
     * Uses the Address type nested in UserInfo, so an address taken from a member's UserInfo fits
     * this request as it is.
     */
    data class Request(
        val email: String,
        val address: UserInfo.Address
    ) : ApiRequest()

    data class Response(
        override val result: String,
        override val message: String,
        val data:UserUpdateInfo
    ) : ApiResponse()

}
