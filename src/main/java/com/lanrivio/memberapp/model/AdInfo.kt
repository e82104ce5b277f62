/*
 * Plain mutable holder for an advertisement payload; the event flag and the entry list may be
 * null.
 */
package com.lanrivio.memberapp.model

data class AdInfo (
    var newEvent : Boolean?,
    var sysTime : String,
    var data : List<Data>?
) {
    data class Data (
        var imgUrl : String,
        var link : Int,
        var linkTitle : String,
        var linkType : Int,
        var sort : Int,
        var colorCode : String
    )
}
