/*
 * Matches order items whose optionId equals the view's detailInfo.optionId, read fresh on each
 * call.
 */
package com.lanrivio.memberapp.features.order

import com.lanrivio.memberapp.components.OrderSelectionView
import com.lanrivio.memberapp.data.OrderItem

internal class OrderItemOptionFilter(private val view: OrderSelectionView) : (OrderItem) -> Boolean {
    override fun invoke(it: OrderItem): Boolean {
        return it.optionId == view.detailInfo.optionId
    }
}
