/*
 * Describes the endpoint that fetches one notification's detail under the event path. It sends a
 * numeric id as JSON and reads back a NotificationDetailInfo.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.NotificationDetailInfo
import kotlin.reflect.KClass

class NotificationDetail : BaseApi() {

    override val apiPath: String
        get() = "${StaticData.apiPath}event/detail/v1"
    override val contentType: ContentType
        get() = ContentType.JSON
    override val responseModel: KClass<Response>
        get() = Response::class

    /**
     * Holds only the Long id of the notification to look up.
     */
    data class Request(
        val id: Long
    ) : ApiRequest()

    data class Response(
        val data: NotificationDetailInfo,
        override val result: String,
        override val message: String
    ) : ApiResponse()

}
