/*
 * A single object holds fixed Traditional Chinese label strings, grouped into member-area entries
 * and app-setting entries.
 */
package com.lanrivio.memberapp.data

/**
 * App內靜態資料
 */
object ConstantValue {
    //會員專區
    val MEMBER_TICKET = "票券匣"
    val MEMBER_POINT_RECORD = "點數紀錄"
    val MEMBER_TICKET_CHANGE = "點數兌換"
    val MEMBER_MISSION = "集點任務"

    //app設定
    val SETTING_TEACHING = "教學"
    val SETTING_Q_A = "Q&A"
    val SETTING_POINT_DESCRIPTION = "點數說明"
    val SETTING_LEVEL_DESCRIPTION = "會員分級說明"
    val SETTING_MEMBER_TERM = "隱私權條款"
    /**
     * These two screenshot labels differ only in their final character, on versus off.
     */
    val SETTING_SCREENSHOT_ENABLED = "允許螢幕截圖：開"
    val SETTING_SCREENSHOT_DISABLED = "允許螢幕截圖：關"
    val SETTING_CALL_US = "聯絡我們"

}
