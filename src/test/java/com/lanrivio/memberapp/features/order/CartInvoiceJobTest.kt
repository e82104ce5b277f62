/*
 * Drives a Robolectric copy of the app against the stub member server through the cart's invoice
 * dialog. It checks three things in order: a company ID replaces the paper invoice, a mobile
 * carrier code passes two checks, and that carrier is still chosen when a new cart opens. Each
 * choice shows up both in the cart's labels and in the shared StaticData.orderData, so the test
 * reads both. The second dialog depends on the first, since it opens with the company ID typed
 * earlier.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.data.StaticData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CartInvoiceJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Built lazily, on first use inside the test, so it is created only after the rule has been
     * applied.
     */
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun choosesPaperWithCompanyIdOrACheckedMobileCarrierThatIsRemembered() {
        val menu = app.openMenu()
        app.addToCart("經典牛肉堡")
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        // With nothing chosen yet, the cart shows paper invoice as its type.
        assertEquals("紙本發票", app.cartText(R.id.tvSelectInvoiceType))

        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.gSelectInvoice))
        val invoice = app.dialog()!!
        // A four-digit ID is refused with a dialog, and that dialog must be closed with
        // tapMaterialDialog before the field can be typed again.
        app.type(invoice.findViewById<EditText>(R.id.editCompanyId), "1234")
        app.tap(invoice.findViewById(R.id.btnComplite))
        assertEquals("統一編號錯誤\n請輸入正確的統一編號\n確定", app.dialogText())
        app.tapMaterialDialog()
        app.type(invoice.findViewById<EditText>(R.id.editCompanyId), "12345678")
        app.tap(invoice.findViewById(R.id.btnComplite))
        assertFalse(invoice.isShowing)
        assertEquals("12345678", app.cartText(R.id.tvPhoneVehicle))
        // The accepted ID lands in the cart label and also in StaticData.orderData, which outlives
        // the fragment.
        assertEquals("12345678", StaticData.orderData.companyId)

        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.gSelectInvoice))
        val carrier = app.dialog()!!
        // Reopening the dialog fills in the company ID from the earlier choice.
        assertEquals("12345678", carrier.findViewById<EditText>(R.id.editCompanyId).text.toString())
        app.tap(carrier.findViewById(R.id.rbPhoneVehicle))
        val code = carrier.findViewById<EditText>(R.id.editPhoneVehicle)
        val error = carrier.findViewById<TextView>(R.id.tvErrorMessage)
        // Three codes take the checks in turn: "/abc" breaks the format rule, "/ZZZ9999" passes
        // the format but is reported as not existing, and "/ABC1234" is accepted and closes the
        // dialog.
        app.type(code, "/abc")
        app.tap(carrier.findViewById(R.id.btnComplite))
        assertEquals("手機條碼檢核規則不正確，請重新輸入", error.text.toString())
        app.type(code, "/ZZZ9999")
        app.tap(carrier.findViewById(R.id.btnComplite))
        assertEquals("手機條碼不存在，請重新輸入", error.text.toString())
        app.type(code, "/ABC1234")
        app.tap(carrier.findViewById(R.id.btnComplite))
        assertFalse(carrier.isShowing)
        assertEquals("手機載具", app.cartText(R.id.tvSelectInvoiceType))
        assertEquals("/ABC1234", app.cartText(R.id.tvPhoneVehicle))
        // Choosing the carrier empties the company ID in orderData, so only one invoice choice is
        // carried.
        assertEquals("", StaticData.orderData.companyId)

        // the next cart starts on the remembered carrier
        app.tap(app.shown<CartFragment>()!!.requireView().findViewById(R.id.llBack))
        // Leaving and reopening the cart builds a new CartFragment, which must read the carrier
        // back from what was remembered.
        app.tap(menu.requireView().findViewById(R.id.gCheckCart))
        assertEquals("手機載具", app.cartText(R.id.tvSelectInvoiceType))
        assertEquals("/ABC1234", app.cartText(R.id.tvPhoneVehicle))
        assertEquals(View.VISIBLE, app.shown<CartFragment>()!!.requireView().findViewById<View>(R.id.tvPhoneVehicle).visibility)
    }
}
