/*
 * Gives each use type a string code, "1" to "3" in declaration order.
 */
package com.lanrivio.memberapp.model

enum class UseType(val useType: String) {
    全部("1"),
    線下專用("2"),
    線上專用("3")
}
