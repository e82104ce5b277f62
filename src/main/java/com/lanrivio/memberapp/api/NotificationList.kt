/*
 * Describes the notification list endpoint for BaseApi: a path joined onto StaticData.apiPath, an
 * EMPTY content type, and the Response class that replies are mapped into.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.NotificationListInfo
import kotlin.reflect.KClass

class NotificationList : BaseApi() {
    override val apiPath: String
        get() = StaticData.apiPath + "event/list/v1"
    override val contentType: ContentType
        get() = ContentType.EMPTY
    override val responseModel: KClass<Response>
        get() = Response::class

    data class Request(
        val updatedAt: String
    ) : ApiRequest()

    /**
     * data holds the returned entries next to the shared result and message fields.
     */
    data class Response(
        val data: List<NotificationListInfo>,
        override val result: String,
        override val message: String
    ) : ApiResponse()
}
