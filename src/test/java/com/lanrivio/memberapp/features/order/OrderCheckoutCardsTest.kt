package com.lanrivio.memberapp.features.order

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.common.FoodLockerDialogActivity
import com.lanrivio.memberapp.features.creditcard.CreditCardSecureFragment
import com.lanrivio.memberapp.features.creditcard.fillCard
import com.lanrivio.memberapp.features.memberinfo.MemberUpgradeFragment
import com.lanrivio.memberapp.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.Card
import tech.cherri.tpdirect.TPDBilling
import tech.cherri.tpdirect.api.TPDForm

/** Cards at checkout: adding one when none is stored (with or without 3-D secure), choosing one from the list; the paid order's success dialog. */
@RunWith(RobolectricTestRunner::class)
class OrderCheckoutCardsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }
    private val screens by lazy { OrderScreens(app, memberServer) }

    /** Others' tests in this JVM find neither a signed-in app nor paid billing. */
    @After
    fun freshApp() = resetAppSingletons()

    private fun lastFour() = (screens.dialogView(R.id.tvCardLastFourNum) as TextView).text.toString()

    @Test
    fun addsCardsAtCheckoutThenPaysWithOneChosenFromTheList() {
        screens.weekdayMorning()
        val member = app.member("0912000701", "abc123") // 臨時會員
        app.start()
        app.logIn("0912000701", "abc123")
        val menu = screens.toMenu()
        screens.addToCart(screens.openItem(menu, 2, "蘋果派"))
        val cart = screens.toCart(menu).view!!

        // no card stored: the card row opens the add-card form
        app.tap(cart.findViewById(R.id.gSelectPayment))
        app.tap(screens.dialogView(R.id.gSelectCreditCard))
        app.fillCard(screens.dialogView(R.id.tpdForm) as TPDForm, "4242424242424242")
        app.tap(screens.dialogView(R.id.btnAccept))
        val save = screens.dialogView(R.id.tvSave)
        assertTrue(save.isEnabled)
        // unpaid billing: the prime fails, nothing is stored, the form stays
        ShadowLog.clear()
        app.tap(save)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains(TPDBilling.MSG_NOT_PAID) })
        assertTrue(member.cards.isEmpty())
        assertTrue(save.isShown)
        // paid: the card is stored and the payment choice comes back with it
        TPDBilling.paid = true
        app.tap(save)
        assertTrue(app.waitFor { app.dialog()?.findViewById<View>(R.id.gShowCreditCardInfo)?.isShown == true })
        assertEquals(1, member.cards.size)
        assertEquals(member.cards.single().lastFour, lastFour())
        app.tap(screens.dialogView(R.id.ivClose))

        // the card gone again, a bank asking for 3-D secure: its page opens on the server's URL,
        // and its result brings the payment choice back with the new card
        member.cards.clear()
        memberServer.server.state.seed.settings.addProperty("cardThreeDSecure", true)
        app.tap(cart.findViewById(R.id.gSelectPayment))
        app.tap(screens.dialogView(R.id.gSelectCreditCard))
        app.fillCard(screens.dialogView(R.id.tpdForm) as TPDForm, "5555555555554444")
        app.tap(screens.dialogView(R.id.btnAccept))
        app.tap(screens.dialogView(R.id.tvSave))
        val secure = requireNotNull(app.shown<CreditCardSecureFragment>()) { "no 3-D secure page" }
        val web = secure.view!!.findViewById<WebView>(R.id.webView)
        assertEquals(memberServer.server.baseUrl + "/app/card/3ds/${member.cards.single().id}", shadowOf(web).lastLoadedUrl)
        Thread { secure.finishTokenAdd("0") }.apply { start(); join() }
        assertTrue(app.waitFor { app.dialog()?.findViewById<View>(R.id.gShowCreditCardInfo)?.isShown == true })
        app.tap(screens.dialogView(R.id.ivClose))
        memberServer.server.state.seed.settings.addProperty("cardThreeDSecure", false)

        // with a second card stored, the card row opens the list; the one chosen pays
        synchronized(memberServer.server.state) {
            member.cards += Card(memberServer.server.state.nextId(), "ident-other", 0, "5100", "晴日商業銀行", false)
        }
        app.tap(cart.findViewById(R.id.gSelectPayment))
        app.tap(screens.dialogView(R.id.gShowCreditCardInfo))
        val list = screens.dialogView(R.id.rvCreditCardList) as RecyclerView
        screens.layout(list)
        assertEquals(2, list.childCount)
        app.tap(list.getChildAt(1).findViewById(R.id.radioButton))
        app.tap(screens.dialogView(R.id.tvSave))
        assertEquals("5100", lastFour())
        assertEquals(listOf(true, false), member.cards.map { it.default }) // chosen for this order only
        app.tap(screens.dialogView(R.id.rbCredit))
        app.tap(screens.dialogView(R.id.btnComplite))
        app.tap(cart.findViewById(R.id.gCheckout))
        app.tap(screens.dialogView(R.id.tvConfirm))
        val order = memberServer.server.state.orders.values.single()
        assertEquals(2 to "ident-other", order.status to order.cardId)

        // paid ahead at a store with a food locker: the success dialog opens its QR page for this order
        app.tap(screens.dialogView(R.id.btn_take_meal))
        val locker = shadowOf(app.activity).nextStartedActivity
        assertEquals(FoodLockerDialogActivity::class.java.name, locker.component!!.className)
        assertEquals(order.orderNo, locker.getStringExtra("order_number"))
        // a 臨時會員 is offered the upgrade
        app.tap(screens.dialogView(R.id.btnUpgrade))
        assertNotNull(app.shown<MemberUpgradeFragment>())
    }
}
