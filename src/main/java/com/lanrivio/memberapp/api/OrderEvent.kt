/*
 * Declares the order-event endpoint for BaseApi. Its path appends order/event/v1 to
 * StaticData.apiPath, it sends JSON, and it names the nested Response as its response model, whose
 * Data carries order limits, store details and a list of Event entries.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderEvent: BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}order/event/v1"
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class
    override val contentType: ContentType
        get() = ContentType.JSON

    data class Request(
        val storeCode: String?
    ): ApiRequest()

    data class Response(
        val data: Data,
        override val result: String,
        override val message: String
    ) : ApiResponse()

    /**
     * hasInvoice is the only field with a default, so a Data built without it gets false, while
     * every other field must be supplied.
     */
    data class Data(
        val status: Int,
        val makeTime: Int,
        val sysDate: String,
        val event: List<Event>,
        val maxOrderAmount: Int,
        val maxStorePayOrderAmount: Int,
        val hasInvoice: Boolean = false,
        val foodlocker: Boolean,
        val fullName: String,
        val uniCode: String
    )

    data class Event(
        val type: Int,
        val title: String,
        val certainAmount: Int,
        val reward: Float
    )
}
