package com.lanrivio.memberapp.util

import java.text.SimpleDateFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/**
 * 取得年月日並用斜線分隔
 */
fun cutYMDBySlash(date: String?): String {
    // "12345678" becomes "1234/56/78"; other lengths return unchanged, and null gives "".
    date?.let {
        if(it.isNotEmpty()) {
            if(it.length == 8)
                return it.substring(0..3) + "/" + it.substring(4..5) + "/" + it.substring(6..7)
        } else return ""
    }
    return date?:""
}

@JvmName("cutYMDBySlashOf")
fun String?.cutYMDBySlash(): String = cutYMDBySlash(this)

/**
 * Dates as the member server sends them (D, DT, DM1) and as the screens show them.
 */
object DateUtil {
    enum class DateEnum(val pattern: String) {
        D("yyyyMMdd"),
        DT("yyyyMMddHHmmss"),
        DC("yyyy/MM/dd"),
        DCWithTC2("yyyy/MM/dd HH:mm"),
        DM("M"),
        DM1("yyyyMM")
    }

    private fun format(fmt: DateEnum) = SimpleDateFormat(fmt.pattern, Locale.getDefault())

    fun getDate(date: String, fmt: DateEnum): Date = format(fmt).parse(date)!!

    fun getString(date: Date, fmt: DateEnum): String = format(fmt).format(date)

    fun getString(fmt: DateEnum): String = getString(Date(), fmt)

    /**
     * Reformats a date read in one pattern into another (the display date by default).
     */
    fun getFormatString(date: String, fmt: DateEnum, outFmt: DateEnum = DateEnum.DC): String =
        getString(getDate(date, fmt), outFmt)

    fun getDayOfWeek(): DayOfWeek = LocalDate.now().dayOfWeek
}
