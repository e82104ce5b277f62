/*
 * Drives the order item page through the app's own screens, checking prices, required options,
 * modify mode and the cart held in StaticData.orderData. Each test reaches the menu with openMenu,
 * then moves between menu tabs, item pages and the cart through AppDriver steps. Every step reads
 * whichever fragment is shown at that moment instead of keeping one, because saving and editing
 * replace the page on top. Assertions compare the cart in StaticData with the visible rows and
 * totals.
 */
package com.lanrivio.memberapp.features.order

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.data.StaticData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderItemJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Built on first use inside a test, after the rule has been applied, so it gets that test's
     * server.
     */
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun addsItemsWithOptionsToTheCartAndUpdatesARowInModifyMode() {
        // Kept so the menu's total and item count can be read again after returning from item
        // pages.
        val menu = app.openMenu()
        app.showTab("飲料")
        app.openItem("美式咖啡")
        // The item page shows the unit price with 元 and the running total without it, and both are
        // 50 before any option is chosen.
        assertEquals("$ 50 元", app.itemText(R.id.tvPrice))
        assertEquals("$ 50", app.itemText(R.id.tvTotalPrice))

        // 冰塊 is required and has no default: saving marks it red and adds nothing
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        // viewWithText searches only the shown views under this section, so this finds the 冰塊
        // section's own label and not another section's.
        val required = app.viewWithText("必填", app.section("冰塊"))!!
        assertEquals(Color.RED, required.currentTextColor)
        assertTrue(StaticData.orderData.orderItem.isEmpty())

        app.choose("冰塊", "少冰")
        app.choose("加購", "加濃縮")
        // The total goes from 50 to 65 once 少冰 and 加濃縮 are chosen.
        assertEquals("$ 65", app.itemText(R.id.tvTotalPrice))
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        // Saving returns to the menu asynchronously, so the test waits for it before the next
        // step.
        assertTrue(app.waitFor { app.shown<OrderMenuFragment>() != null })

        // two toppings on one burger, each in its own section, and two of it with a comment
        app.showTab("漢堡")
        app.openItem("照燒雞腿堡")
        // Each topping has its own 加料 section, so choose finds 加蛋 in a later section than 加起司, and
        // both stay ticked.
        app.choose("加料", "加起司")
        app.choose("加料", "加蛋")
        app.choose("口味", "不要洋蔥")
        assertEquals("$ 110", app.itemText(R.id.tvTotalPrice))
        // ivPlus makes it two burgers at 110 each, so the total becomes 220.
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.ivPlus))
        assertEquals("$ 220", app.itemText(R.id.tvTotalPrice))
        app.type(app.shown<OrderItemFragment>()!!.requireView().findViewById<EditText>(R.id.edtComment), "醬多一點")
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))

        assertTrue(app.waitFor { app.shown<OrderMenuFragment>() != null })
        // menuRow climbs from the name's TextView to its gItem row, whose quantity group shows
        // once the product is in the cart.
        val row = app.menuRow("照燒雞腿堡")
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.gQuantity).visibility)
        assertEquals("2", row.findViewById<TextView>(R.id.tvQuantity).text.toString())
        // tvRightPoint2 counts units in the cart: 1 coffee plus 2 burgers is 3. The total is 65 +
        // 220 = 285.
        assertEquals("3", menu.requireView().findViewById<TextView>(R.id.tvRightPoint2).text.toString())
        assertEquals("總計 $285", menu.requireView().findViewById<TextView>(R.id.tvTotalPrice).text.toString())

        // a product group: the chosen size brings its own toppings
        app.showTab("點心")
        app.openItem("薯條")
        app.choose("份量", "薯條(大)")
        app.choose("沾醬", "加起司醬")
        // The large size with cheese sauce comes to 70, so the cart total becomes 285 + 70 = 355.
        assertEquals("$ 70", app.itemText(R.id.tvTotalPrice))
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        assertTrue(app.waitFor { app.shown<OrderMenuFragment>() != null })
        assertEquals("總計 $355", menu.requireView().findViewById<TextView>(R.id.tvTotalPrice).text.toString())

        // editing the burger's cart row opens it in modify mode with every topping, and replaces it
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        // Written as a lambda so each use looks the row up again in the shown cart, instead of
        // keeping a view that editing may replace.
        val burger = { app.cartRows().first { it.findViewById<TextView>(R.id.name).text.toString() == "照燒雞腿堡" } }
        val options = "加起司(+$15)\n加蛋(+$10)\n不要洋蔥"
        // Each option sits on its own line, and only options that add to the price show one.
        assertEquals(options, burger().findViewById<TextView>(R.id.add_items).text.toString())
        // Tapping the product area reopens the item page in modify mode, with the stored quantity,
        // comment and toppings.
        app.tap(burger().findViewById(R.id.layout_product))
        assertEquals("更新購物車", app.itemText(R.id.tvAddCart))
        assertEquals("2", app.itemText(R.id.tvQuantity))
        assertEquals("醬多一點", app.itemText(R.id.edtComment))
        assertEquals(listOf("加起司", "加蛋"), app.ticked("加料"))
        assertEquals("$ 220", app.itemText(R.id.tvTotalPrice))
        // ivMinus takes the quantity from 2 to 1, so the total drops from 220 to 110.
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.ivMinus))
        assertEquals("$ 110", app.itemText(R.id.tvTotalPrice))
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        // In modify mode, saving returns to the cart rather than to the menu.
        assertTrue(app.waitFor { app.shown<CartFragment>() != null })
        // The burger line is replaced in place: there are still three lines in the same order, and
        // its quantity is now 1.
        assertEquals(listOf("美式咖啡" to 1, "照燒雞腿堡" to 1, "薯條" to 1), StaticData.orderData.orderItem.map { it.name to it.quantity })
        assertEquals("1", burger().findViewById<TextView>(R.id.quantity).text.toString())
        assertEquals(options, burger().findViewById<TextView>(R.id.add_items).text.toString())
        // 65 + 110 + 70 = 245.
        assertEquals(245, StaticData.orderData.totalPrice)
    }

    @Test
    fun aRetappedDefaultStaysChosenUntilAnotherOptionReplacesIt() {
        app.openMenu()
        app.showTab("漢堡")
        app.openItem("照燒雞腿堡")
        // 正常 is already ticked when the page opens. Tapping it again must leave it chosen rather
        // than untick it.
        app.choose("口味", "正常")
        assertEquals(listOf("正常"), app.ticked("口味"))
        app.choose("口味", "不要洋蔥")
        assertEquals(listOf("不要洋蔥"), app.ticked("口味"))
        // The label's parent holds the radio button as its first child, which is the same layout
        // choose taps.
        val normal = app.viewWithText("正常", app.section("口味"))!!.parent as android.view.ViewGroup
        assertEquals(false, (normal.getChildAt(0) as android.widget.CompoundButton).isChecked)
    }

    @Test
    fun fillsAComboSlotFromThePackageSelectionPage() {
        val menu = app.openMenu()
        app.showTab("套餐")
        app.openItem("經典牛肉堡套餐")
        // The combo starts at 135 with its default slots, and 紅茶(中) fills 飲料.
        assertEquals("$ 135", app.itemText(R.id.tvTotalPrice))
        val drink = app.section("飲料")
        assertTrue(app.viewWithText("紅茶(中)", drink) != null)

        // the slot's row opens the package selection page
        app.tap(((drink.getChildAt(1) as android.view.ViewGroup).getChildAt(0)))
        val selection = app.shown<OrderPackageSelectionFragment>()!!
        // shownViews keeps only visible views, so this lists the choices offered for the slot in
        // page order.
        val rows = shownViews(selection.requireView()).filter { it.id == R.id.tvName }.map { (it as TextView).text.toString() }
        assertEquals(listOf("紅茶(中)", "紅茶(大)", "美式咖啡"), rows)
        var v: View = app.viewWithText("美式咖啡", selection.requireView())!!
        // Climbs from the name label to its gItem row, the view that answers the tap.
        while (v.id != R.id.gItem) v = v.parent as View
        app.tap(v)
        // The chosen drink opens in an item page of its own. 儲存更改 means saving goes back to the
        // combo, and the page's total reads 20.
        assertEquals("儲存更改", app.itemText(R.id.tvAddCart))
        assertEquals("$ 20", app.itemText(R.id.tvTotalPrice))
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        // The coffee's 冰塊 is still required inside a combo, so the first save is refused.
        assertEquals(Color.RED, app.viewWithText("必填", app.section("冰塊"))!!.currentTextColor)
        app.choose("冰塊", "去冰")
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))

        // back on the combo: the slot holds the coffee and its price
        assertTrue(app.waitFor { app.shown<OrderItemFragment>()?.let { app.itemText(R.id.tvAddCart) != "儲存更改" } == true })
        // The 飲料 slot now names the coffee, and the combo total grows by the 20 from its page: 135
        // + 20 = 155.
        assertTrue(app.viewWithText("美式咖啡", app.section("飲料")) != null)
        assertEquals("$ 155", app.itemText(R.id.tvTotalPrice))
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.gAddCart))
        assertTrue(app.waitFor { app.shown<OrderMenuFragment>() != null })
        // single() asserts that the whole combo is one cart line.
        val combo = StaticData.orderData.orderItem.single()
        // Each package slot keeps its code together with the codes of the options chosen in it.
        // Only the drink slot has one.
        assertEquals(listOf("D03" to listOf("I03"), "S01" to emptyList<String>()),
            combo.packageItem.map { it.code to it.orderSelectionItem.map { s -> s.code } })
        assertEquals("總計 $155", menu.requireView().findViewById<TextView>(R.id.tvTotalPrice).text.toString())
    }
}
