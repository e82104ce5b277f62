/*
 * Receives the order-cancel API result through the four ApiCaller.Callback outcomes; each handler
 * body is empty, so no outcome changes any state.
 */
package com.lanrivio.memberapp.features.order

import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.OrderCancel

class CartOrderCancelCallback : ApiCaller.Callback<OrderCancel.Response> {

    override fun isNull() {

    }

    override fun isSuccessful(response: OrderCancel.Response) {

    }

    override fun isFail(response: BaseApi.ApiResponse) {

    }

    override fun isNetworkError() {

    }

}
