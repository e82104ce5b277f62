package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.CouponInfo
import kotlin.reflect.KClass

class BonusCouponList: BaseApi() {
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
	
	override fun getApiPath(): String {
		return StaticData.apiPath + "bonus/coupon/list/v1"
	}
	
	override fun getContentType(): ContentType {
		// No Request type exists here, hence EMPTY.
		return ContentType.EMPTY
	}
	
	override fun getResponseModel(): KClass<out ApiResponse> {
		return Response::class
	}
}
