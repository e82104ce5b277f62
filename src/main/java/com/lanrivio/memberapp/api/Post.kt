/*
 * Declares the post/v1 call, which defines no Request type and reports ContentType.EMPTY; its
 * Response carries a list of PostListInfo next to result and message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.PostListInfo
import kotlin.reflect.KClass

class Post: BaseApi(){
    override val apiPath: String
        get() = "${StaticData.apiPath}post/v1"
    override val contentType: ContentType
        get() = ContentType.EMPTY
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Response(
        val data: List<PostListInfo>,
        override val result: String,
        override val message: String
    ): ApiResponse()
}
