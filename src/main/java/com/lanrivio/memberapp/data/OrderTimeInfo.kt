/*
 * Immutable holder of three time strings and an integer makeTime.
 */
package com.lanrivio.memberapp.data

data class OrderTimeInfo(
    val sysTime: String,
    val hour: String,
    val min: String,
    val makeTime: Int
)
