/*
 * Sets out what each endpoint supplies: its full URL, a content type that tells ApiCaller how to
 * build the POST, and a response class for Gson. Responses judge success and token validity from
 * their result code.
 */
package com.lanrivio.memberapp.api

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import kotlin.reflect.KClass

abstract class BaseApi {

    enum class ContentType {
        EMPTY, JSON, FROM
    }

    abstract val apiPath: String

    abstract val contentType: ContentType

    abstract val responseModel: KClass<out ApiResponse>

    abstract class ApiRequest {
        fun toJson(): String = Gson().toJson(this)
    }

    abstract class ApiResponse {

        @Expose
        var rawBodyString: String? = null

        abstract val result: String

        abstract val message: String

        fun isSuccessful() = (result == "0000")

        /**
         * True only for the result codes 0005 and 0006. ApiTask checks this before isSuccessful.
         */
        fun isTokenInvalid() = (result == "0005" || result == "0006")
    }
}
