/*
 * Defines the process-type step of order confirmation: a JSON Request with only an orderNo,
 * answered with an integer processType.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderConfirmProcessType : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "onlineorder/confirm/ProcessType/v2"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class

    data class Request(
        val orderNo: String
    ) : ApiRequest()

    /**
     * processType sits at the top level of the reply, not under a data object as in OrderConfirm.
     */
    data class Response(
        val processType: Int,
        override val result: String,
        override val message: String
    ) : ApiResponse()
}
