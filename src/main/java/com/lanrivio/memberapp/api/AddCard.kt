/*
 * Describes the card-adding endpoint: prime and cardIdentifier are posted as JSON to the shared
 * base path plus member/addcard/v1, and the reply's Data carries a paymentUrl string.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class AddCard : BaseApi() {

    override val apiPath: String
        get() = StaticData.apiPath + "member/addcard/v1"

    override val contentType: ContentType
        get() = ContentType.JSON

    override val responseModel: KClass<Response>
        get() = Response::class

    data class Request(
        val prime: String,
        val cardIdentifier: String
    ) : ApiRequest()

    data class Response(
        val data: Data,
        override val result: String,
        override val message: String
    ) : ApiResponse()

    data class Data(
        val paymentUrl: String
    )
}
