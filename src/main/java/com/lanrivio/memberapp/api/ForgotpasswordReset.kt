/*
 * Describes the forgotupd/reset endpoint for BaseApi as JSON. Its Request has the mobile and
 * verificationCode fields of ForgotpasswordVerify.Request plus birthday, password and deviceName.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class ForgotpasswordReset : BaseApi() {
    override val apiPath: String get() {
        return StaticData.apiPath+"member/forgotupd/reset/v1"
    }

    override val contentType: ContentType get() {
        return ContentType.JSON
    }

    override val responseModel: KClass<Response> get() {
        return Response::class
    }

    data class Request(
        val mobile:String,
        val birthday:String,
        val verificationCode:String,
        val password:String,
        val deviceName:String
    ):ApiRequest()

    /**
     * data is a single PasswordUpdateTime object, not a list as in FavoriteProduct.
     */
    data class Response(
        override val result:String,
        override val message:String,
        val data:PasswordUpdateTime
    ):ApiResponse()

    data class PasswordUpdateTime(
        val updatedAt:String
    )
}
