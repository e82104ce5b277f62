/*
 * Takes the prime-log API result through the four ApiCaller.Callback outcomes, but every handler
 * body is empty, so each outcome is ignored.
 */
package com.lanrivio.memberapp.features.order

import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.GetPrimeLog

class CartPrimeLogCallback : ApiCaller.Callback<GetPrimeLog.Response> {

    override fun isNull() {

    }

    override fun isSuccessful(response: GetPrimeLog.Response) {

    }

    override fun isFail(response: BaseApi.ApiResponse) {

    }

    override fun isNetworkError() {

    }

}
