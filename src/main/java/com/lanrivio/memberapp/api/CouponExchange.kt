/*
 * Describes the coupon exchange call: the path appended to the shared base path, a JSON body
 * listing codes with quantities, and the response class holding bonus totals and the exchanged
 * items.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.CouponExchangeInfo

import java.util.ArrayList

import kotlin.reflect.KClass

class CouponExchange: BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "bonus/coupon/exchange/v1"
    override val contentType: BaseApi.ContentType
        get() = BaseApi.ContentType.JSON

    data class Request(
        val items: ArrayList<Item>
    ): ApiRequest() {
        data class Item(
            val code: String?,
            val quantity: Int,
        )
    }

    override val responseModel: KClass<Response>
        get() = Response::class

    data class Response(
        override val result: String,
        override val message: String,
        val totalBonus: Int,
        val nearlyExpiredBonus: Int,
        val nearlyExpiredAt: String,
        val items: ArrayList<CouponExchangeInfo>?,
    ): ApiResponse()
}
