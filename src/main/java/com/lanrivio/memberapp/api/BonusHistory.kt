/*
 * Declares the monthly bonus history call: a JSON Request carrying a month string, sent to its
 * path under StaticData.apiPath, and a Response with bonus totals and history entries.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.BonusHistoryInfo
import kotlin.reflect.KClass

class BonusHistory : BaseApi() {
	
	data class Request(
		val month: String,
	): ApiRequest()
	
	/**
	 * data is nullable, so callers must check for null.
	 */
	data class Response(
		override val result: String,
		override val message: String,
		val totalBonus: Int,
		val nearlyExpiredBonus: Int,
		val nearlyExpiredAt: String,
		val data: List<BonusHistoryInfo>?,
	): ApiResponse()
	
	override val apiPath: String get() {
		return StaticData.apiPath + "bonus/history/v1"
	}
	
	override val contentType: ContentType get() {
		return ContentType.JSON
	}
	
	override val responseModel: KClass<Response> get() {
		return Response::class
	}
}
