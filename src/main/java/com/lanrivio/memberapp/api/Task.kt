/*
 * Declares one endpoint: a Request carrying a mobile string, a Response with bonus totals plus a
 * list of Data entries, and the path and JSON content type it overrides from BaseApi.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class Task : BaseApi() {
    /**
     * A getter, so the base path from StaticData is read again on every access rather than fixed
     * once.
     */
    override val apiPath: String get() = StaticData.apiPath+"task/v1"
    override val contentType: ContentType get() = ContentType.JSON
    data class Request(
        val mobile:String
    ) : ApiRequest()
    data class Response(
        override val result:String,
        override val message:String,
        val totalBonus:Int,
        val nearlyExpiredBonus:Int,
        val nearlyExpiredAt:String,
        val data: List<Data>
    ) : ApiResponse() {
        data class Data(
            val id:Int,
            val name: String,
            val bonus: Int = 0,
            val expiredAt: String,
            val referrerBonus:Int=0,
            val recommendedBonus:Int=0,
            val refMaxCount:Int=0,
            val refCurrentCount:Int=0
        )
    }
    override val responseModel: KClass<Response> get() = Response::class

}
