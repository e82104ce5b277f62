/*
 * Matches order items that share the given item's optionId, including that item itself.
 */
package com.lanrivio.memberapp.features.order

import com.lanrivio.memberapp.data.OrderItem

internal class OrderItemPackageFilter(private val item: OrderItem) : (OrderItem) -> Boolean {
    override fun invoke(packageItem: OrderItem): Boolean {
        return packageItem.optionId == item.optionId
    }

}
