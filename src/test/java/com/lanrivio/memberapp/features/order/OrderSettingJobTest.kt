/*
 * Walks the order setting page. 開始點餐 stays disabled and tells the user what is missing until both
 * a store and a pickup time are chosen, and then it loads the menu. With the server clock at
 * 10:00, the test checks the store's hours, its limit and the first time slot. After loading, it
 * checks that StaticData holds the menu, favorites and coupons, and that the Room cache records
 * the server's menu stamp.
 */
package com.lanrivio.memberapp.features.order

import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.data.StaticData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class OrderSettingJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun picksStoreAndPickupTimeThenLoadsTheMenu() {
        // Fixes the server clock at 10:00 today, which makes 10:20 the first pickup slot below.
        app.serverTime(10)
        val setting = app.openOrderSetting()
        val view = setting.requireView()
        val start = view.findViewById<TextView>(R.id.tvStartOrder)

        assertFalse(start.isEnabled)
        // Tapping it before a store is set shows the store prompt, which is closed with 確定.
        app.tap(start)
        assertEquals("取餐門市\n請選擇取餐門市\n確定", app.dialogText())
        app.tapMaterialDialog()

        app.pickStore("台北民生店")
        assertEquals("台北市松山區\n台北民生店", view.findViewById<TextView>(R.id.tvOrderStore).text.toString())
        assertTrue(view.findViewById<TextView>(R.id.tvOrderTipTime).text.startsWith("服務時間：平日06:30 - 21:00 / 假日07:00 - 21:00\n最後點餐時間：20:30 前"))
        assertEquals("3000元", view.findViewById<TextView>(R.id.tvOrderTipMoney).text.toString())
        app.tap(start)
        assertEquals("取餐時間\n請選擇取餐時間\n確定", app.dialogText())
        app.tapMaterialDialog()

        app.pickFirstTime()
        val today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
        // The chosen time shows as today's date in yyyy/MM/dd, followed by the slot.
        assertEquals("$today 10:20", view.findViewById<TextView>(R.id.tvOrderTime).text.toString())
        assertTrue(start.isEnabled)

        app.tap(start)
        assertTrue(app.waitFor { app.shown<OrderMenuFragment>() != null })
        assertNotNull(StaticData.menuData?.menu)
        assertNotNull(StaticData.favoriteData)
        assertNotNull(StaticData.couponData)
        // Room refuses queries on the main thread
        val cached = java.util.concurrent.Executors.newSingleThreadExecutor().submit<com.lanrivio.memberapp.database.entity.Menu?> { MyApp.instance.db.menu().get("A001") }.get()
        // The menu cached for store A001 carries the same stamp the server computes for that
        // store's menu.
        assertEquals(memberServer.server.state.menuStamp(memberServer.server.state.store("A001")!!), cached?.finalStorageTime)
    }
}
