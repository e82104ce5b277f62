/*
 * Declares the order-history endpoint for BaseApi. Its path appends order/history/v1 to
 * StaticData.apiPath, its content type is EMPTY, and its response model Response carries a list of
 * HistoryInfo records.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.HistoryInfo
import kotlin.reflect.KClass

class OrderHistory: BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}order/history/v1"
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class
    override val contentType: ContentType
        get() = ContentType.EMPTY

    data class Response(
        override val result: String,
        override val message: String,
        val data: List<HistoryInfo>
    ): ApiResponse()
}
