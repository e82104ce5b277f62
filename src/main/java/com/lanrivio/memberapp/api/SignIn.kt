/*
 * Declares the signin/v1 call: a JSON body of mobile, password and deviceName, answered by a
 * Response that holds a jwt string and a UserInfo beside result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UserInfo
import kotlin.reflect.KClass

class SignIn : BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}signin/v1"
    override val contentType: ContentType
        get() =  ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class


    /**
     * All three fields are non-null, unlike the nullable storeCode in OrderTime's request.
     */
    data class  Request(val mobile: String,
                        val password: String,
                        val deviceName: String
    ) : ApiRequest()


    data class  Response(
        val jwt: String,
        val data: UserInfo,
        override val result: String,
        override val message: String
    ): ApiResponse()
}
