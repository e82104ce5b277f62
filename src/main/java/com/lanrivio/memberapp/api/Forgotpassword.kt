/*
 * Describes the forgotupd/sms endpoint for BaseApi: a JSON Request holding only a mobile number,
 * answered by a Response with just the result and message that override ApiResponse's members.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Forgotpassword():BaseApi() {

    override val apiPath: String get() {
        return StaticData.apiPath+"member/forgotupd/sms/v1"

    }

    override val contentType: ContentType get() {
        return ContentType.JSON
    }

    override val responseModel: KClass<Response> get() {
        return Response::class
    }

    data class Request(
        val mobile:String
    ):ApiRequest()

    data class Response(
        override val result:String,
        override val message:String
    ):ApiResponse()
}
