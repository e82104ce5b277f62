/*
 * Declares the bonus coupon list call: its path under StaticData.apiPath, an EMPTY content type
 * with no Request class, and a Response of named coupon groups plus bonus totals.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.CouponInfo
import kotlin.reflect.KClass

class BonusCouponList: BaseApi() {
	/**
	 * The coupon list is nullable, so callers must check for null.
	 */
	data class Data(
		val groupName: String,
		val data: List<CouponInfo>?,
	)
	
	data class Response(
		val data: List<Data>,
		override val result: String,
		override val message: String,
		val totalBonus: Int,
		val nearlyExpiredBonus: Int,
		val nearlyExpiredAt: String,
	): ApiResponse()
	
	override val apiPath: String get() {
		return StaticData.apiPath + "bonus/coupon/list/v1"
	}
	
	override val contentType: ContentType get() {
		return ContentType.EMPTY
	}
	
	override val responseModel: KClass<out ApiResponse> get() {
		return Response::class
	}
}
