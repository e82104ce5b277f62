/*
 * Sends a JSON Request holding one card id to member/carddefault/v1 under StaticData.apiPath; the
 * Response carries only result and message, with no card data returned.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class CardDefault: BaseApi() {
	
	data class Request(
		val id: Int,
	): ApiRequest()
	
	data class Response(
		override val result: String,
		override val message: String,
	): ApiResponse()
	
	override val apiPath: String get() {
		return StaticData.apiPath + "member/carddefault/v1"
	}
	
	override val contentType: ContentType get() {
		return ContentType.JSON
	}
	
	override val responseModel: KClass<Response> get() {
		return Response::class
	}
}
