/*
 * Describes the member registration call: a JSON body carries mobile number, verification code,
 * password and device name, and the response returns a jwt alongside UserInfo.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UserInfo

import kotlin.reflect.KClass

class Createmember: BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "reg/createmember/v1"
    override val contentType: ContentType
        get() = ContentType.JSON

    data class Request(
        val mobile: String,
        val verificationCode: String,
        val password: String,
        val deviceName: String,
    ): ApiRequest()

    /**
     * Typed as out ApiResponse rather than KClass<Response>, though it still returns
     * Response::class.
     */
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class

    data class Response(
        override val result: String,
        override val message: String,
        val jwt: String,
        val data: UserInfo,
    ): ApiResponse()

}
