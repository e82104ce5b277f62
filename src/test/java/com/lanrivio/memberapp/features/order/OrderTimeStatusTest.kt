/*
 * Drives the order setting page against the fake member server and walks through each ordertime
 * status in turn. Before each step it sets the server clock or a field on store A001. Each step
 * picks or reopens a store, checks the dialog text, dismisses the dialog, then reads the store
 * label to see whether the choice was kept. The steps share one test and must run in this order,
 * because the dailyCapacity and closeOrder values set on the store carry into the later steps.
 */
package com.lanrivio.memberapp.features.order

import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.data.StaticData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ordertime's status branches on the order setting page, each as the server's clock and stores make it. */
@RunWith(RobolectricTestRunner::class)
class OrderTimeStatusTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    /**
     * Looks A001 up again on each access, so the fields the test adds through o are part of the
     * store the server answers with on the next pick or reopen.
     */
    private val store get() = memberServer.server.state.store("A001")!!

    /**
     * An empty label here means the page kept no store after the dialog.
     */
    private fun storeText() = app.shown<OrderSettingFragment>()!!.requireView().findViewById<TextView>(R.id.tvOrderStore).text.toString()

    /** Opens store search and comes back without picking: the page asks ordertime again. */
    private fun reopen() {
        app.tap(app.shown<OrderSettingFragment>()!!.requireView().findViewById(R.id.gSetStore))
        app.tap(app.orderStoreSearch().requireView().findViewById(R.id.llBack))
    }

    @Test
    fun showsEachOrderTimeStatusAsTheCodeWritesIt() {
        // At 20:10 the pick still succeeds, but the dialog warns that ordering ends at 20:30, so
        // the label afterwards shows the store.
        app.serverTime(20, 10)
        app.openOrderSetting()
        app.pickStore("台北民生店")
        assertEquals("訂餐時間即將截止\n最後點餐時間20:30前\n請您盡速送出訂單。\n確定", app.dialogText())
        app.tapMaterialDialog()
        assertEquals("台北市松山區\n台北民生店", storeText())

        // At 20:45 the time is past 20:30, so reopening brings up the closed dialog and the label
        // is cleared.
        app.serverTime(20, 45)
        reopen()
        assertEquals("訂餐時間已截止\n今日最後點餐時間為20:30，\n目前已無法訂餐囉！\n確定", app.dialogText())
        app.tapMaterialDialog()
        assertEquals("", storeText())

        // Still at 20:45, this store gets the connection-error dialog with its phone number
        // instead of the closed one, and it is not kept either.
        app.pickStore("台中公益店")
        assertEquals("門市網路連線異常\n您無法繼續完成訂單。 請直接與門市聯繫訂餐， 不便之處敬請見諒。\n台中公益店：04-2300-0004\n確定",
            app.dialogText())
        app.tapMaterialDialog()
        assertEquals("", storeText())

        // At 10:00 the clock no longer blocks, so a dailyCapacity of 0 alone produces the
        // capacity-full dialog.
        app.serverTime(10)
        store.o.addProperty("dailyCapacity", 0)
        app.pickStore("台北民生店")
        assertEquals("本日已無法接收訂單\n非常抱歉，\n本日訂單已超過當日製作量，\n目前已無法接收新的訂單。\n確定", app.dialogText())
        app.tapMaterialDialog()
        assertEquals("", storeText())

        // A capacity of 200 lets this pick succeed; closeOrder is set only afterwards, so the
        // store's own close flag is what the reopen runs into.
        store.o.addProperty("dailyCapacity", 200)
        app.pickStore("台北民生店")
        store.o.addProperty("closeOrder", true)
        reopen()
        assertEquals("訂餐時間已截止\n今日訂餐時間已截止\n確定", app.dialogText())
        app.tapMaterialDialog()
        // This case goes further than clearing the label: StaticData.orderStore is null and the
        // main pager ends on item 2.
        assertNull(StaticData.orderStore)
        assertEquals(2, app.activity.vpMain.currentItem)
    }
}
