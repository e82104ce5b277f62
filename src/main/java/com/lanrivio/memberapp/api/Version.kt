/*
 * Defines the JSON version check, whose response wraps a VersionUpdate that says whether a newer
 * version exists and whether it is forced.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData

class Version : BaseApi() {

    override val contentType: ContentType = ContentType.JSON

    override val apiPath: String get() = "${StaticData.apiPath}version/v1"

    override val responseModel = Response::class

    /**
     * Both fields have defaults, so Request() sends the fixed platform and version with no
     * arguments.
     */
    data class Request(
        val type: String = "android",
        val version: String = "1.1.27"
    ) : ApiRequest()

    data class Response(
        val data: VersionUpdate,
        override val result: String,
        override val message: String
    ) : ApiResponse() {

        data class VersionUpdate(
            val isForced: Boolean,
            val isNew: Boolean
        )

    }

}
