/*
 * Models one order line with its add-on selections and nested package items, priced recursively by
 * getTotalPrice and deep-copied by clone.
 */
package com.lanrivio.memberapp.data

import com.lanrivio.memberapp.api.MenuList

data class OrderItem(
    val index: Int,
    val name: String?,
    val code: String?,
    val type: Int,
    var price: Int,
    var quantity: Int = 1,
    var groupCode: String? = "",
    var groupType: Int = 0,
    var groupName: String? = "",
    val orderSelectionItem: MutableList<OrderSelectionItem> = mutableListOf(),
    val packageItem: MutableList<OrderItem> = mutableListOf(),
    var optionId: Int = 0,
    var comment: String? = "",
    var discount: Int = 0,
    var couponId: Int = 0,
    var isMainItem: Boolean = true,
    var isPackageDefault: Boolean = false,
    var isGift: Boolean = false,
    var isDefault: Boolean = false,
    var menuListDetail: List<MenuList.Detail> = listOf(),
) {
    fun getTotalPrice(withDiscount: Boolean = true): Int {
        // 优惠计算，不能小于0
        var price = this.price - this.discount
        // Only type 1 is clamped at zero: price 50 with discount 80 gives 0 for type 1, but -30
        // for any other type.
        if (price <= 0 && this.type == 1) price = 0
        // 附属产品加入价格
        val addPrice = this.orderSelectionItem.sumOf { it.addPrice }
        val itemTotal = price + addPrice
        // 子产品（套餐）优惠计算，不可小于0
        val packageTotal = packageItem.sumOf { if (it.getTotalPrice() < 0) 0 else it.getTotalPrice() }
        // E.g. price 100, add-ons 20, packages 30, quantity 2 gives (120 + 30) * 2 = 300.
        return (itemTotal + packageTotal) * quantity
    }

    fun clone(): OrderItem {
        // 深拷贝子列表
        return this.copy(
            orderSelectionItem = this.orderSelectionItem.map { it.copy() }.toMutableList(),
            packageItem = this.packageItem.map { it.clone() }.toMutableList()
        )
    }
}
