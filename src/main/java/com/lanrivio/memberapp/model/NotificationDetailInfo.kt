/*
 * Holds one notification's full details: image, content, share text, group name and an event-link
 * flag.
 */
package com.lanrivio.memberapp.model

data class NotificationDetailInfo(
    var id: Long,
    var imgUrl: String,
    var content: String,
    var toEvent: Boolean,
    var shareText: String,
    var enabledAt: String,
    val groupName: String,
    val text: String
)
