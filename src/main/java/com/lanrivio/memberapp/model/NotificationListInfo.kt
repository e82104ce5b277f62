/*
 * Groups notification summaries under one group name; each entry has an id, image, text and event
 * flag.
 */
package com.lanrivio.memberapp.model

data class NotificationListInfo(
    var groupName: String,
    var data: List<Data>
) {

    data class Data(
        var id: Long,
        var imgUrl: String,
        var toEvent: Boolean,
        var text: String
    )

}
