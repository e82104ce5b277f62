/*
 * Describes the favorite-product endpoint for BaseApi: a JSON Request carrying a store code, and a
 * Response whose data is a list of product entries.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class FavoriteProduct:BaseApi() {
    /**
     * The getter rebuilds the path from StaticData.apiPath on each access, so no value is cached.
     */
    override val apiPath: String get() {
        return StaticData.apiPath+"member/favoriteproduct/v1"
    }
    override val contentType: ContentType get() {
        return ContentType.JSON
    }

    override val responseModel: KClass<FavoriteProduct.Response> get() {
        return Response::class
    }
    data class Request(
        val storeCode:String
    ):ApiRequest()

    data class Response(
        override val result:String,
        override val message:String,
        val data:List<Data>
    ):ApiResponse()

    data class Data(
        val name:String,
        val code:String,
        val type:Int,
        val exist:Boolean,
        val img:String
    )
}
