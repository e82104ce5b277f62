/*
 * A flat, mutable record of a product's code, name, img, amount and type.
 */
package com.lanrivio.memberapp.model

data class ProductInfo(
        var code: String,
        var name: String,
        var img: String,
        var amount: Int,
        var type: Int
)
