package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class ForgotpasswordVerify : BaseApi() {
    override fun getApiPath(): String {
        return StaticData.apiPath+"member/forgotupd/verify/v1"
    }

    override fun getContentType(): ContentType {
        return ContentType.JSON
    }

    override fun getResponseModel(): KClass<Response> {
        return Response::class
    }

    /**
     * Both fields reappear in ForgotpasswordReset.Request.
     */
    data class Request(
        val mobile:String,
        val verificationCode:String
    ) :ApiRequest()

    /**
     * Unlike the other responses, birthday sits at the top level rather than under data.
     */
    data class Response(
        override val result:String,
        override val message:String,
        val birthday:String
    ):ApiResponse()
}
