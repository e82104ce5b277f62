/*
 * Predicate for removing favorites. Both code and type must equal the product's, so an entry with
 * the same code but a different type is kept.
 */
package com.lanrivio.memberapp.features.order

import com.lanrivio.memberapp.api.FavoriteProduct
import com.lanrivio.memberapp.api.MenuList

internal class OrderItemFavoriteRemoveFilter(private val product: MenuList.Product) : (FavoriteProduct.Data) -> Boolean {
    override fun invoke(it: FavoriteProduct.Data): Boolean {
        return it.code == product.code && it.type == product.type
    }
}
