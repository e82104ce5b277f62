/*
 * Models the body and reply for creating an online order. A Request holds order times, amounts,
 * coupon ids, invoice details and Meals, which are split into single foods and combos, with each
 * combo listing its chosen options. The overrides at the end give the base API class this call's
 * endpoint path, JSON content type and Response class.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class OrderCreate : BaseApi() {
    data class Request(
        val orderAt: String,
        val storeCode: String?,
        val takeAt: String,
        val subtotal: Int,
        val discount: Int,
        val tin: String,
        val meals: Meals,
        val couponId: List<Int>,
        val invoiceType: String,
        val mobileBarcode: String,
    ) : ApiRequest()

    data class Meals(
        val foods: List<Food>,
        val combos: List<Combo>,
    )

    /**
     * Each food takes one non-null couponId, while the order-level Request takes a list of them.
     */
    data class Food(
        val code: String?, // 品碼
        val qty: Int,
        val comment: String?,
        val flavors: List<String>,
        val ingredients: List<String>,
        val couponId: Int
    )

    data class Combo(
        val code: String?,
        val qty: Int,
        val option: List<ComboOption>,
    )

    data class ComboOption(
        val code: String?,
        val optionId: Int,
        val comment: String?,
        val flavors: List<String>,
        val ingredients: List<String>
    )

    /**
     * The invalid field is nullable, so a reply may leave it out; when it is present, it lists
     * meals and coupons as strings.
     */
    data class Response(
        val data: Data,
        val invalid: Invalid?,
        override val result: String,
        override val message: String,
    ) : ApiResponse()

    data class Data(
        val orderNo: String,
        val storeCode: String,
        val takeAt: String,
        val total: Int
    )

    data class Invalid(
        val meals: List<String>,
        val coupons: List<String>
    )
    /**
     * The getter re-reads StaticData.apiPath on each access, so a change to that base path applies
     * to later calls.
     */
    override val apiPath: String
        get() = StaticData.apiPath + "onlineorder/create/v2"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class
}
