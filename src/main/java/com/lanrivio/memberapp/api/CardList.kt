/*
 * Declares the member/cardlist/v1 call with an EMPTY content type and no Request class; its
 * Response holds a non-null list of Data.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import kotlin.reflect.KClass

class CardList: BaseApi() {
	
	/**
	 * default is the only var here; because it is a constructor property, changing it changes
	 * equals and hashCode.
	 */
	data class Data(
		val id: Int,
		val cardIdent: String,
		val type: Int,
		val lastFour: String,
		val bankName: String,
		var default: Boolean,
	)
	
	data class Response(
		override val result: String,
		override val message: String,
		val data: List<Data>,
	): ApiResponse()
	
	override val apiPath: String get() {
		return StaticData.apiPath + "member/cardlist/v1"
	}
	
	override val contentType: ContentType get() {
		return ContentType.EMPTY
	}
	
	override val responseModel: KClass<Response> get() {
		return Response::class
	}
}
