/*
 * Converts the in-memory order into the request body for order creation.
 * convertToOrderCreateRequest walks each order item and sorts it into either a combo list or a
 * food list. Both paths use convertToSelectionResult to split the chosen selections into flavor
 * and ingredient codes. Combo entries are built through convertToComboOption. The JvmName
 * annotation fixes the Java class name that holds these top-level functions.
 */
@file:JvmName("StaticDataKt")

package com.lanrivio.memberapp.data

import com.lanrivio.memberapp.api.OrderCreate

/**
 * 將 Order 轉換為 API 訂單資格
 */
fun OrderData.convertToOrderCreateRequest(orderAt: String,
                                          takeAt: String,
                                          invoiceType: String,
                                          mobileBarcode: String,
                                          storeCode:String): OrderCreate.Request {
    val foodList = arrayListOf<OrderCreate.Food>()
    val comboList = arrayListOf<OrderCreate.Combo>()

    // Items of type 3 become a Combo whose option list starts with the item itself (empty code,
    // option id 0), followed by each of its package items in order; every other item becomes a
    // Food.
    orderItem.forEach { orderItem ->
        if (orderItem.type == 3) {
            val comboOptionList = arrayListOf<OrderCreate.ComboOption>()
            comboOptionList.add(orderItem.convertToComboOption(true))
            orderItem.packageItem.forEach { packageItem ->
                comboOptionList.add(packageItem.convertToComboOption(false))
            }
            comboList.add(
                OrderCreate.Combo(
                    orderItem.code,
                    orderItem.quantity,
                    comboOptionList
                )
            )
        } else {
            val selectionResult = orderItem.orderSelectionItem.convertToSelectionResult()
            // Only the main item carries its coupon id; every other item sends 0.
            val couponId = if (orderItem.isMainItem) orderItem.couponId else 0
            // The group code is sent when it is non-empty, otherwise the item code; a null
            // groupCode throws at the !! assertion.
            foodList.add(
                OrderCreate.Food(
                    if (orderItem.groupCode!!.isNotEmpty()) orderItem.groupCode else orderItem.code,
                    orderItem.quantity,
                    orderItem.comment,
                    selectionResult.flavors,
                    selectionResult.ingredients,
                    couponId
                )
            )
        }
    }

    val meals = OrderCreate.Meals(foodList, comboList)
    // Only ids of non-event coupons are sent; event coupons are left out of the request.
    val clearEventCouponIDs = coupon.filter { !it.isEvent }.map{ it.id }

    // The first amount sent is totalPrice plus discountPrice, so 90 and 10 give 100, with the
    // discount of 10 also passed separately.
    return OrderCreate.Request(
        orderAt,
        storeCode,
        takeAt,
        totalPrice+discountPrice,
        discountPrice,
        companyId,
        meals,
        clearEventCouponIDs,
        invoiceType,
        mobileBarcode
    )
}

/**
 * With isMain true the code is empty and the option id is 0; package entries send their group
 * code, or their code when it is empty, together with their optionId.
 */
fun OrderItem.convertToComboOption(isMain: Boolean): OrderCreate.ComboOption {
    val selectionResult = orderSelectionItem.convertToSelectionResult()
    return OrderCreate.ComboOption(
        if (isMain) "" else if (groupCode!!.isNotEmpty()) groupCode else code,
        if (isMain) 0 else optionId,
        comment,
        selectionResult.flavors,
        selectionResult.ingredients
    )
}

fun List<OrderSelectionItem>.convertToSelectionResult(): SelectionResult {
    val ingredients = arrayListOf<String>()
    val flavors = arrayListOf<String>()

    forEach {
        // Flag 2 codes go to flavors and flag 3 codes go to ingredients, keeping list order. Other
        // flags and null codes are skipped, so (2,A), (3,B), (1,C), (2,null) gives flavors [A] and
        // ingredients [B].
        when (it.itemFlag) {
            2 -> it.code?.let(flavors::add)
            3 -> it.code?.let(ingredients::add)
        }
    }

    return SelectionResult(flavors, ingredients)
}
