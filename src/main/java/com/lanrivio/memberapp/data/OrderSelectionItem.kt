/*
 * Holds one selectable order option with its added price, plus mutable selection index and default
 * flag.
 */
package com.lanrivio.memberapp.data

data class OrderSelectionItem(
    val itemFlag: Int,
    val title: String?,
    val code: String?,
    val type: Int,
    val name: String?,
    val addPrice: Int,
    var selectIndex: Int,
    var isDefaultItem: Boolean
) {
    /**
     * Lists every constructor property in declaration order, in the same shape as a generated
     * data-class string.
     */
    override fun toString(): String {
        return "OrderSelectionItem(itemFlag=$itemFlag, title=$title, code=$code, type=$type, name=$name, addPrice=$addPrice, selectIndex=$selectIndex, isDefaultItem=$isDefaultItem)"
    }
}
