/*
 * Describes the endpoint that changes a member's mobile number. It sends a JSON request with the
 * new mobile and its verification code, and names Response, whose data holds an updatedAt string,
 * as the reply model.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class ChangeMobile : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath+"member/changemobile/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Request(
        val mobile:String,
        val verificationCode:String
    ):BaseApi.ApiRequest()

    data class Response(
        override val result: String,
        override val message: String,
        val data:Data
    ):BaseApi.ApiResponse(){
        data class Data(
            val updatedAt: String
        )
    }
}
