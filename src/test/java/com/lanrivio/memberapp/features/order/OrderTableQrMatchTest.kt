package com.lanrivio.memberapp.features.order

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which scanned values count as a table's QR: the part before "?" must be the release page as a whole. */
@RunWith(RobolectricTestRunner::class)
class OrderTableQrMatchTest {
    @Test
    fun onlyTheWholeReleaseAddressMatches() {
        val ctx = RuntimeEnvironment.getApplication()
        val cases = mapOf(
            "https://redirect.shop.example" to true,
            "https://redirect.shop.example/table/A001" to true,
            "http://redirect.shop.example/table/A001" to false,
            "https://redirect.shop.example.evil.test/table" to false,
            "https://redirectXshop.example/table" to false,
            "see https://redirect.shop.example/table" to false
        )
        assertEquals(cases, cases.mapValues { OrderScannerBarcodeActivity.checkUrl(it.key, ctx) })
    }
}
