package com.lanrivio.memberapp.util

import android.text.InputFilter
import android.util.Base64
import android.util.Patterns

/**
 * Input checks of the member screens.
 */
object VerifyUtil {

    /** A Taiwan mobile number: 09 and eight digits. */
    fun mobile(mobile: String): Boolean = Regex("^09\\d{8}$").matches(mobile)

    /** 6 to 12 letters and digits, with at least one of each. */
    fun pwd(pwd: String): Boolean = Regex("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,12}$").matches(pwd)

    fun mail(mail: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(mail).matches()

    /**
     * The token the member server accepts before login (forgotten password), made from the mobile.
     */
    fun mobileToToken(mobile: String): String =
        Base64.encodeToString(mobile.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    private fun filterOf(allowed: Regex) = InputFilter { source, start, end, _, _, _ ->
        val kept = source.subSequence(start, end).filter { allowed.matches(it.toString()) }
        if (kept.length == end - start) null else kept
    }

    /** Chinese, English letters and digits. */
    fun noSymbolInputFilter(): InputFilter = filterOf(Regex("[\\u4e00-\\u9fa5A-Za-z0-9]"))

    fun onlyEnglishAndNumberInputFilter(): InputFilter = filterOf(Regex("[A-Za-z0-9]"))

    /** The characters of a mobile barcode carrier: "/" then digits, capitals, ".", "+", "-". */
    fun phoneVehicleInputFilter(): InputFilter = filterOf(Regex("[0-9A-Z/.+\\-]"))
}
