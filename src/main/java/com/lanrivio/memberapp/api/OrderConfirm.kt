/*
 * Defines the version 2 order confirm endpoint: a JSON Request with card, app, order and payment
 * details, and a Response whose Data returns a payment URL and a takeAt string.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderConfirm : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "onlineorder/confirm/v2"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class

    /**
     * Values are sent as given; nothing here checks paymentType or prime.
     */
    data class Request(
        val cardId: String,
        val appID: String,
        val orderNo: String,
        val paymentType: Int,
        val prime: String,
    ) : ApiRequest()

    data class Response(
        val data: Data,
        override val result: String,
        override val message: String,
    ) : ApiResponse()

    data class Data(
        val paymentUrl: String,
        val takeAt: String
    )
}
