/*
 * Puts order rows straight into StaticData's order, opens the cart, and checks which rows are
 * marked as missing a required option and whether checkout can be tapped. item builds each row
 * from the loaded menu, so openMenu must run first. marks and checkoutOpen read the cart shown at
 * the time.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.OrderSelectionItem
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.creditcard.PaymentDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cart's completeness check: rows missing a required option (as a re-order can leave them). */
@RunWith(RobolectricTestRunner::class)
class CartCompletenessTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /**
     * Finds the product by code in the loaded menu and builds its row from the product's name,
     * code, type, price and detail. first throws if no product has the code.
     */
    private fun item(code: String, vararg picks: OrderSelectionItem, pkg: List<OrderItem> = emptyList()): OrderItem {
        val menu = StaticData.menuData!!
        val i = menu.findProductIndex(code, menu.product.first { it.code == code }.type)
        val p = menu.product[i]
        return OrderItem(i, p.name, p.code, p.type, p.price, orderSelectionItem = picks.toMutableList(),
            packageItem = pkg.toMutableList(), menuListDetail = p.detail)
    }

    private fun ice(code: String) = OrderSelectionItem(3, "冰塊", code, 0, "少冰", 0, 1, false)
    /**
     * One entry per cart row, telling whether its required-option mark is visible.
     */
    private fun marks() = app.cartRows().map { it.findViewById<View>(R.id.textCustomRequired).visibility == View.VISIBLE }
    /**
     * Checkout counts as open when gCheckout has a click listener.
     */
    private fun checkoutOpen() = app.shown<CartFragment>()!!.requireView().findViewById<View>(R.id.gCheckout).hasOnClickListeners()

    @Test
    fun marksEveryRowMissingARequiredOptionAndHoldsCheckoutUntilNoneIs() {
        val menu = app.openMenu()
        StaticData.orderData.paymentType = PaymentDialog.PaymentType.PayAtStore
        val flavour = OrderSelectionItem(3, "口味", "F01", 0, "正常", 0, 0, true)
        // coffee without its required ice, a complete burger, a combo whose coffee lacks ice, a pie (nothing required)
        StaticData.orderData.orderItem += listOf(
            item("D03"),
            item("B01", flavour),
            item("C01", flavour, pkg = listOf(item("D03").copy(optionId = 2), item("S01").copy(optionId = 1))),
            item("P01"))
        // The expected marks follow the rows: the bare coffee and the combo whose coffee lacks ice
        // are marked, while the burger and the pie are not.
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        assertEquals(listOf(true, false, true, false), marks())
        // A single incomplete row is enough to hold checkout.
        assertFalse(checkoutOpen())

        // the same rows with the ice chosen are complete, and checkout opens
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.llBack))
        // The rows are rebuilt after leaving the cart, so the next opening shows only complete
        // rows.
        StaticData.orderData.orderItem.clear()
        StaticData.orderData.orderItem += listOf(
            item("D03", ice("I02")),
            item("B01", flavour),
            item("C01", flavour, pkg = listOf(item("D03", ice("I02")).copy(optionId = 2), item("S01").copy(optionId = 1))),
            item("P01"))
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        assertEquals(listOf(false, false, false, false), marks())
        assertTrue(checkoutOpen())
    }

    @Test
    fun deletingTheIncompleteRowOpensCheckout() {
        val menu = app.openMenu()
        StaticData.orderData.paymentType = PaymentDialog.PaymentType.PayAtStore
        StaticData.orderData.orderItem += listOf(item("D03"), item("P01"))
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        assertFalse(checkoutOpen())
        // Deleting row 0, the bare D03, leaves only P01, which needs nothing.
        app.tap(app.cartRows()[0].findViewById(R.id.delete))
        assertEquals(listOf(false), marks())
        assertTrue(checkoutOpen())
    }
}
