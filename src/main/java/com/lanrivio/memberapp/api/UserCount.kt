/*
 * Defines a JSON call that reports a usage time, answered with only result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.KClass

class UserCount : BaseApi() {

    override val contentType: ContentType = ContentType.JSON

    override val apiPath: String get() = "${StaticData.apiPath}member/used/v1"

    override val responseModel: KClass<out ApiResponse> = Response::class

    /**
     * usedAt defaults to the moment the Request is built, as fourteen digits from year to second
     * in the device time zone.
     */
    data class Request(
        val usedAt: String = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())
    ) : ApiRequest()

    data class Response(
        override val result: String,
        override val message: String
    ) : ApiResponse()

}
