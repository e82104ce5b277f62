/*
 * Describes the leaflet endpoint, which sends no body and replies with a list of entries, each
 * with a name, an image URL and a sort value.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Leaflet : BaseApi() {
    override val apiPath: String
        get() = "${StaticData.apiPath}leaflet/v1"
    override val contentType: ContentType
        get() = ContentType.EMPTY
    override val responseModel: KClass<out ApiResponse>
        get() = Response::class

    /**
     * The raw list is private, so callers reach it only through getData, which never returns null.
     */
    data class Response(
        private val data: List<Data>?,
        override val result: String,
        override val message: String
    ) : ApiResponse() {
        // A missing list in the response is treated as empty
        fun getData(): List<Data> = data ?: listOf()

    }

    data class Data(
        val name: String,
        val imgUrl:String,
        val sort:Int
    )

}
