/*
 * Describes the forgotupd/verify endpoint for BaseApi: a JSON Request pairing a mobile number with
 * a verification code, answered by a Response that adds a birthday string.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class ForgotpasswordVerify : BaseApi() {
    override val apiPath: String get() {
        return StaticData.apiPath+"member/forgotupd/verify/v1"
    }

    override val contentType: ContentType get() {
        return ContentType.JSON
    }

    override val responseModel: KClass<Response> get() {
        return Response::class
    }

    data class Request(
        val mobile:String,
        val verificationCode:String
    ) :ApiRequest()

    /**
     * birthday sits directly on Response with no data wrapper; ForgotpasswordReset.Request takes a
     * field of the same name.
     */
    data class Response(
        override val result:String,
        override val message:String,
        val birthday:String
    ):ApiResponse()
}
