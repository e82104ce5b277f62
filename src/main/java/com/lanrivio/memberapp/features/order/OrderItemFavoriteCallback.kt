/*
 * Applies a successful favorite update from OrderItemFragment to both the fragment and the shared
 * StaticData.favoriteData list. Status "A" marks the product as a favorite and inserts it. "D"
 * unmarks it and removes matching entries. Any other status leaves the flag unchanged, though the
 * view is still refreshed. Network error, failure and null responses do nothing, so the flag and
 * the view keep their previous state.
 */
package com.lanrivio.memberapp.features.order

import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.FavoriteProduct
import com.lanrivio.memberapp.api.Updfavoriteproduct
import com.lanrivio.memberapp.data.StaticData

class OrderItemFavoriteCallback internal constructor(
    private val status: String, private val fragment: OrderItemFragment
) : ApiCaller.Callback<Updfavoriteproduct.Response> {

    override fun isSuccessful(response: Updfavoriteproduct.Response) {
        when (status) {
            "A" -> {
                fragment.isFavorite = true

                val data = fragment.productData
                if (data != null) {
                    // Skipped when favoriteData is null. The entry goes in at index 0 with no
                    // duplicate check, so a repeated "A" adds a second copy.
                    StaticData.favoriteData
                        ?.add(
                            0,
                            FavoriteProduct.Data(
                                name = data.name,
                                code = data.code,
                                type = data.type,
                                exist = true,
                                img = data.img
                            )
                        )
                }
            }
            "D" -> {
                fragment.isFavorite = false

                val product = fragment.productData

                if (product != null) {
                    // Removes every entry that has the product's code and type.
                    StaticData.favoriteData
                        ?.removeAll(OrderItemFavoriteRemoveFilter(product = product))
                }
            }
        }

        // Runs for every success, so the view always matches isFavorite after the update.
        fragment.setFavoriteView(fragment.isFavorite)
    }

    override fun isNetworkError() {
    }

    override fun isFail(response: BaseApi.ApiResponse) {
    }

    override fun isNull() {
    }
}
