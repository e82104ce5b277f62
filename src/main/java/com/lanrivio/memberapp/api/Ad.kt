/*
 * Describes the ad endpoint: a JSON POST to the shared base path plus event/home/v1 that sends an
 * updatedAt string and parses the reply into an AdInfo with result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.AdInfo
import kotlin.reflect.KClass

class Ad : BaseApi() {

    override val apiPath: String
        get() = StaticData.apiPath + "event/home/v1"

    override val contentType: ContentType
        get() = ContentType.JSON

    override val responseModel: KClass<Response>
        get() = Response::class

    data class Request(
        val updatedAt: String
    ) : ApiRequest()

    data class Response(
        val data: AdInfo,
        override val result: String,
        override val message: String
    ) : ApiResponse()
}
