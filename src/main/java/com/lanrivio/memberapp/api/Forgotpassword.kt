package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Forgotpassword():BaseApi() {

    override fun getApiPath(): String {
        return StaticData.apiPath+"member/forgotupd/sms/v1"

    }

    override fun getContentType(): ContentType {
        return ContentType.JSON
    }

    override fun getResponseModel(): KClass<Response> {
        return Response::class
    }

    /**
     * The mobile number is the only field sent.
     */
    data class Request(
        val mobile:String
    ):ApiRequest()

    /**
     * No payload: only result and message come back.
     */
    data class Response(
        override val result:String,
        override val message:String
    ):ApiResponse()
}
