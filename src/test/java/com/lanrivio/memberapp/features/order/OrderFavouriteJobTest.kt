/*
 * Drives a Robolectric app against the stub member server to add a favourite from its item page.
 * The test then finds it on the favourites page and removes it. Adding takes a single tap, but
 * removing asks for confirmation first. Each change is checked on the heart icon and on the member
 * record the server holds.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import android.widget.ImageView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.favorite.ProductFavoriteFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderFavouriteJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /**
     * Reads the resource ID the heart's drawable was created from, through Robolectric's shadow,
     * to tell the selected icon from the unselected one.
     */
    private fun heart(): Int = shadowOf(app.shown<OrderItemFragment>()!!.requireView().findViewById<ImageView>(R.id.ivFavorite).drawable).createdFromResId

    @Test
    fun addsAFavouriteFromItsPageListsItAndRemovesItAfterAsking() {
        val menu = app.openMenu()
        app.openItem("經典牛肉堡")
        assertEquals(R.drawable.ic_favorite, heart())
        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.ivFavorite))
        assertEquals(R.drawable.ic_favorite_selected, heart())
        val member = memberServer.server.state.memberByMobile("0911222333")!!
        // One tap stores the product on the server with no confirmation.
        assertEquals(listOf("B01" to 1), member.favProducts.toList())

        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.llBack))
        app.tap(menu.requireView().findViewById(R.id.ivRightButton1))
        val favourites = app.shown<ProductFavoriteFragment>()!!
        var row: View = app.viewWithText("經典牛肉堡", favourites.requireView())!!
        // Climbs from the name label to the gItem row, which handles the tap.
        while (row.id != R.id.gItem) row = row.parent as View
        app.tap(row)
        assertEquals("經典牛肉堡", app.itemText(R.id.tvName))
        assertEquals(R.drawable.ic_favorite_selected, heart())

        app.tap(app.shown<OrderItemFragment>()!!.requireView().findViewById(R.id.ivFavorite))
        // Nothing is removed while the question is open; the favourite is still stored.
        assertEquals("移除我的最愛\n您確定要移除此餐點嗎？\n取消\n確定", app.dialogText())
        assertEquals(1, member.favProducts.size)
        app.tapMaterialDialog()
        // Confirming removes it on the server and resets the heart.
        assertTrue(member.favProducts.isEmpty())
        assertEquals(R.drawable.ic_favorite, heart())
    }
}
