/*
 * Declares the qaa/v1 call, which defines no Request type and reports ContentType.EMPTY; its
 * Response lists QAInfo entries alongside result and message from ApiResponse.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.QAInfo
import kotlin.reflect.KClass

class QA : BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}qaa/v1"
    override val contentType: ContentType
        get() = ContentType.EMPTY
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Response(
        override val result: String,
        override val message: String,
        val data:List <QAInfo>
    ): ApiResponse()
}
