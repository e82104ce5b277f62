package com.lanrivio.memberapp.util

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
