package com.lanrivio.memberapp.features.creditcard

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chauthai.swipereveallayout.SwipeRevealLayout
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.CardList
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.After
import com.lanrivio.memberapp.resetAppSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.Card
import tech.cherri.tpdirect.TPDBilling
import tech.cherri.tpdirect.api.TPDForm
import tech.cherri.tpdirect.api.TPDNumberEditText

/** The number fields of TapPay's form, in their order: number, month, year, CCV. */
fun cardFields(group: ViewGroup): List<TPDNumberEditText> = (0 until group.childCount).flatMap {
    when (val v = group.getChildAt(it)) {
        is TPDNumberEditText -> listOf(v)
        is ViewGroup -> cardFields(v)
        else -> emptyList()
    }
}

/** Types a card into TapPay's form: [number], 12/39, CCV 123. */
fun AppDriver.fillCard(form: TPDForm, number: String) {
    val f = cardFields(form)
    type(f[0], number); type(f[1], "12"); type(f[2], "39"); type(f[3], "123")
}

/** Credit cards from the member home: the list, set default, delete by swipe, add (with 3-D secure). */
@RunWith(RobolectricTestRunner::class)
class CreditCardJobsTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /** Others' tests in this JVM find neither a signed-in app nor paid billing. */
    @After
    fun freshApp() = resetAppSingletons()

    private fun rows(list: RecyclerView?): List<View> {
        requireNotNull(list).measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.gCardInfo) != null }
    }

    /** Taps a button of the app's own (material) dialog. */
    private fun tapDialogView(id: Int) = app.tap(requireNotNull(app.dialog()).findViewById(id))

    @Test
    fun listsSetsDefaultDeletesAndAddsCards() {
        val member = app.member("0912000401", "abc123")
        synchronized(memberServer.server.state) {
            member.cards += Card(memberServer.server.state.nextId(), "ident-a", 1, "4242", "範例銀行", true)
            member.cards += Card(memberServer.server.state.nextId(), "ident-b", 0, "5100", "晴日商業銀行", false)
        }
        app.start()
        val home = app.logIn("0912000401", "abc123")
        app.tap(home.gCreditCard)
        val cards = requireNotNull(app.shown<CreditCardFragment>()) { "no card list" }
        app.settle()
        val list = cards.view!!.findViewById<RecyclerView>(R.id.rvCreditCardList)
        var shown = rows(list)
        assertEquals(listOf("4242", "5100"), shown.map { it.findViewById<TextView>(R.id.tvCardLastFourNum).text.toString() })
        assertEquals(View.VISIBLE, shown[0].findViewById<View>(R.id.tvDefault).visibility)

        // set the second card as default, after its confirmation
        app.tap(shown[1].findViewById(R.id.gCardInfo))
        assertTrue(app.dialogText()!!.contains("您確定要變更此預設嗎？"))
        tapDialogView(R.id.tvPositive)
        assertTrue(member.cards.single { it.lastFour == "5100" }.default)
        shown = rows(list)
        assertEquals(View.VISIBLE, shown[1].findViewById<View>(R.id.tvDefault).visibility)

        // delete the first by swipe, after its confirmation (確定 sits on the negative button)
        shown[0].findViewById<SwipeRevealLayout>(R.id.swipe).open(false)
        app.tap(shown[0].findViewById(R.id.tvDel))
        assertTrue(app.dialogText()!!.contains("您確定要刪除此信用卡嗎？"))
        tapDialogView(R.id.tvNegative)
        assertEquals(listOf("5100"), member.cards.map { it.lastFour })
        assertEquals(1, rows(list).size)

        // add a card: save needs the accept toggle and a complete form
        app.tap(cards.view!!.findViewById(R.id.ivRightButton1))
        val add = requireNotNull(app.shown<CreditCardAddFragment>()) { "no add-card page" }
        val form = add.view!!.findViewById<TPDForm>(R.id.tpdForm)
        val save = add.view!!.findViewById<View>(R.id.tvSave)
        app.fillCard(form, "4242424242424242")
        assertFalse(save.isEnabled)
        app.tap(add.view!!.findViewById(R.id.btnAccept))
        assertTrue(save.isEnabled)

        // unpaid billing: the prime fails with its message, nothing is stored
        ShadowLog.clear()
        app.tap(save)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains(TPDBilling.MSG_NOT_PAID) })
        assertEquals(1, member.cards.size)
        assertNotNull(app.shown<CreditCardAddFragment>())

        // paid: the card is stored and the list shows it again
        TPDBilling.paid = true
        app.tap(save)
        assertTrue(app.waitFor { app.shown<CreditCardFragment>() != null })
        app.settle()
        assertEquals(2, member.cards.size)
        assertEquals(2, rows(list).size)

        // a bank asking for 3-D secure: the page opens on the server's URL and its result comes back
        memberServer.server.state.seed.settings.addProperty("cardThreeDSecure", true)
        app.tap(cards.view!!.findViewById(R.id.ivRightButton1))
        val add2 = requireNotNull(app.shown<CreditCardAddFragment>())
        app.fillCard(add2.view!!.findViewById(R.id.tpdForm), "5555555555554444")
        app.tap(add2.view!!.findViewById(R.id.btnAccept))
        app.tap(add2.view!!.findViewById(R.id.tvSave))
        val secure = requireNotNull(app.shown<CreditCardSecureFragment>()) { "no 3-D secure page" }
        val web = secure.view!!.findViewById<WebView>(R.id.webView)
        val card = member.cards.last()
        assertEquals(memberServer.server.baseUrl + "/app/card/3ds/${card.id}", shadowOf(web).lastLoadedUrl)
        // a step inside the page is loaded once: the app loads it, and tells the WebView not to
        val step = memberServer.server.baseUrl + "/app/card/3ds/${card.id}?step=2"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, step))
        assertEquals(step, shadowOf(web).lastLoadedUrl)
        // the page reports its result through the JSInterface bridge (from a background thread)
        val bridge = shadowOf(web).getJavascriptInterface("JSInterface") as CreditCardSecureFragment
        Thread { bridge.finishTokenAdd("0") }.apply { start(); join() }
        assertTrue(app.waitFor { app.shown<CreditCardFragment>() != null })
        app.settle()
        assertEquals(3, rows(list).size)
    }

    @Test
    fun deletingTheLastCardLeavesOnlyTheNoCardView() {
        val member = app.member("0912000402", "abc123")
        synchronized(memberServer.server.state) {
            member.cards += Card(memberServer.server.state.nextId(), "ident-c", 1, "4242", "範例銀行", true)
        }
        app.start()
        app.tap(app.logIn("0912000402", "abc123").gCreditCard)
        val cards = requireNotNull(app.shown<CreditCardFragment>()) { "no card list" }
        app.settle()
        val list = cards.view!!.findViewById<RecyclerView>(R.id.rvCreditCardList)
        val row = rows(list).single()
        row.findViewById<SwipeRevealLayout>(R.id.swipe).open(false)
        app.tap(row.findViewById(R.id.tvDel))
        tapDialogView(R.id.tvNegative)
        assertTrue(member.cards.isEmpty())
        assertEquals(0, rows(list).size)
        assertEquals(View.VISIBLE, cards.view!!.findViewById<View>(R.id.gNoCardInfo).visibility)
    }

    /** The pay dialog's card list: a row view recycled from the third card, bound to the default first one. */
    @Test
    fun aRecycledRadioRowLeavesTheDefaultCardChosen() {
        val adapter = RadioCreditCardAdapter().apply {
            data = (1..3).map { CardList.Data(it, "ident-$it", 1, "424$it", "範例銀行", it == 1) }
        }
        val parent = RecyclerView(RuntimeEnvironment.getApplication()).apply { layoutManager = LinearLayoutManager(context) }
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 2)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(0, adapter.defaultIndex)
    }
}
