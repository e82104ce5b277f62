/*
 * Describes the v2 SMS step of a mobile change, posting the mobile with a tkt value as JSON on the
 * sms/v2 path. Response has just result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class ChangeMobileSMSv2 : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "member/changemobile/sms/v2"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    /**
     * This request has the same shape as ChangeMobileSMS.Request except that tkt replaces
     * identityNo.
     */
    data class Request(
        val mobile: String,
        val tkt: String
    ) : BaseApi.ApiRequest()

    data class Response(
        override val result: String,
        override val message: String
    ) : BaseApi.ApiResponse()
}
