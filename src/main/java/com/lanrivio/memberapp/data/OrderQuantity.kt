/*
 * Pairs an item code and type with a mutable count.
 */
package com.lanrivio.memberapp.data

data class OrderQuantity(
    val code: String?,
    val type: Int,
    var quantity: Int,
)
