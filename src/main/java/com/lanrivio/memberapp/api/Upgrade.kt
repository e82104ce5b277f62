/*
 * Describes the member upgrade call: a JSON request with profile, address, recommender and device
 * fields, and a response that adds two bonus strings and the updated UserInfo to result and
 * message.
 */
package com.lanrivio.memberapp.api

import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.model.UserInfo

class Upgrade : BaseApi() {

    override val contentType: ContentType = ContentType.JSON

    /**
     * Built on each read, so it follows any later change to StaticData.apiPath.
     */
    override val apiPath: String get() = "${StaticData.apiPath}member/upgrade/v1"

    override val responseModel = Response::class

    data class Request(
        val mobile: String,
        val name: String,
        val identityNo: String,
        val gender: String,
        val birthday: String,
        val email: String,
        val address: UserInfo.Address,
        val recommended: String,
        val deviceName: String
    ) : ApiRequest()

    data class Response(
        override val result: String,
        override val message: String,
        val upgradeBonus: String,
        val referrerBonus: String,
        val data: UserInfo
    ) : ApiResponse()

}
