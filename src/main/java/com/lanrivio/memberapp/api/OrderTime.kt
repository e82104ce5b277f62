/*
 * Declares the ordertime/v1 call for BaseApi: a JSON request carrying a nullable storeCode, and a
 * Response whose Data nests Period entries, each pairing one hour string with its list of minute
 * strings.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderTime : BaseApi() {

    /**
     * This is a getter, so a change to StaticData.apiPath shows up on the next read.
     */
    override val apiPath: String
        get() = "${StaticData.apiPath}ordertime/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Request(
    val storeCode: String?
    ) : ApiRequest()


    data class Response(
        val data: Data,
        override val result: String,
        override val message: String
    ) : ApiResponse()

    data class Data(
        val status: Int,
        val makeTime: Int,
        val sysDate: String,
        val lastOrderTime: String,
        val period: List<Period>
    )

    data class Period(
        val hour: String,
        val min: List<String>
    )
}
