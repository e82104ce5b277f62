/*
 * Request and response types for the work info endpoint. Request carries an optional store code.
 * Response wraps a Data of weekday and holiday start and end times, last order time and status,
 * and two order amount limits. The overrides give BaseApi the path, JSON content type and response
 * class.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class WorkInfo : BaseApi() {
    data class Request(val storeCode: String?): ApiRequest()
    data class Response(
            override val result: String,
            override val message: String,
            val data: Data
    ): ApiResponse()
    data class Data(
            val weekdayStartTime: String,
            val weekdayEndTime: String,
            val holidayStartTime: String,
            val holidayEndTime: String,
            val lastOrderTime: String,
            val lastOrderStatus: Int,
            val maxOrderAmount: Int,
            val maxStorePayOrderAmount: Int
    )

    /**
     * The path is the shared StaticData.apiPath prefix plus "workinfo/v2", joined with no
     * separator added here.
     */
    override val apiPath: String
        get() = StaticData.apiPath + "workinfo/v2"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class
}
