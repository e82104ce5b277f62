/*
 * Describes the v1 SMS step of a mobile change, posting the new mobile with an identity number as
 * JSON. Response carries only result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class ChangeMobileSMS : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath+"member/changemobile/sms/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    /**
     * This version pairs identityNo with mobile, while ChangeMobileSMSv2.Request sends a tkt value
     * in its place.
     */
    data class Request(
        val mobile:String,
        val identityNo:String
    ):BaseApi.ApiRequest()

    data class Response(
        override val result: String,
        override val message: String
    ):BaseApi.ApiResponse()
}
