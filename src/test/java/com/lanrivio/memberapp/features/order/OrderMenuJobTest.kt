/*
 * Opens the menu through the order steps and checks the tab order, a row's price, the hidden
 * quantity group and the empty total. It also checks another tab's prices and the two header
 * buttons, which lead to favorites and the cart, each returning to the menu through its page's
 * llBack.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.favorite.ProductFavoriteFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderMenuJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun browsesTheMenuBySectionWithTheHeaderButtonsAndTotal() {
        val menu = app.openMenu()
        // getTabLayout gives the tab strip, and each tab's label sits in its custom view's tvTab.
        val tl = menu.getTabLayout()!!
        assertEquals(listOf("漢堡", "套餐", "點心", "飲料"),
            (0 until tl.tabCount).map { tl.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tvTab).text.toString() })

        val row = app.menuRow("經典牛肉堡")
        assertEquals("$ 95 元", row.findViewById<TextView>(R.id.tvPrice).text.toString())
        // The quantity group stays GONE while the product is not in the cart, and an empty cart
        // totals 0.
        assertEquals(View.GONE, row.findViewById<View>(R.id.gQuantity).visibility)
        assertEquals("總計 $0", menu.requireView().findViewById<TextView>(R.id.tvTotalPrice).text.toString())

        app.showTab("飲料")
        assertEquals("$ 50 元", app.menuRow("美式咖啡").findViewById<TextView>(R.id.tvPrice).text.toString())

        // ivRightButton1 opens favorites and ivRightButton2 opens the cart. Each llBack must lead
        // back to the same menu.
        app.tap(menu.requireView().findViewById(R.id.ivRightButton1))
        assertNotNull(app.shown<ProductFavoriteFragment>())
        app.tap(app.shown<ProductFavoriteFragment>()!!.requireView().findViewById(R.id.llBack))
        app.tap(menu.requireView().findViewById(R.id.ivRightButton2))
        assertNotNull(app.shown<CartFragment>())
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.llBack))
        assertNotNull(app.shown<OrderMenuFragment>())
    }
}
