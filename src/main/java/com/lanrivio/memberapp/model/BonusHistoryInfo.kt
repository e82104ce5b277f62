/*
 * Holds one bonus history record in mutable, non-null fields.
 */
package com.lanrivio.memberapp.model

data class BonusHistoryInfo (
    var consumedAt : String,
    var typeName : String,
    var text : String,
    var bonus : Int
)
