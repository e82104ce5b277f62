package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class CardDel: BaseApi() {
	
	data class Request(
		val id: Int,
	): ApiRequest()
	
	/**
	 * No data payload: only result and message.
	 */
	data class Response(
		override val result: String,
		override val message: String,
	): ApiResponse()
	
	override fun getApiPath(): String {
		return StaticData.apiPath + "member/carddel/v1"
	}
	
	override fun getContentType(): ContentType {
		return ContentType.JSON
	}
	
	override fun getResponseModel(): KClass<Response> {
		return Response::class
	}
}
