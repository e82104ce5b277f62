/*
 * Describes the call that sends a single FCM token as JSON; the response's data lists topics, each
 * paired with a subscribe flag.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData

import kotlin.reflect.KClass

class FCMToken: BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "member/fcm/token/v1"
    override val contentType: ContentType
        get() = ContentType.JSON

    data class Request(
        val token: String,
    ): ApiRequest()

    override val responseModel: KClass<Response>
        get() = Response::class

    data class Response(
        val data: Data,
        override val result: String,
        override val message: String,
    ): ApiResponse()

    /**
     * Declared beside Response rather than inside it; Response.data holds one, and its topics list
     * carries Topic entries.
     */
    data class Data(
        val topics: List<Topic>,
    )

    data class Topic(
        val topic: String,
        val subscribe: Boolean,
    )
}
