/*
 * Robolectric tests that drive the app through AppDriver against the stub member server held by
 * MemberServerRule. Each test seeds a member in the server state, starts the app, logs in and
 * reads the member home fragment's views. The first test seeds a level "20" member with a name, an
 * update time, points and two tickets, and checks the formatted home fields. It then adds points
 * on the server and switches tabs to see the reload, and follows the QR image into QrCodeActivity.
 * The second test logs in a member created with no level, checks the guest display and follows
 * each home link to the screen it opens.
 */
package com.lanrivio.memberapp.features.memberinfo

import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.qrText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.components.UpgradeDialog
import com.lanrivio.memberapp.features.common.QrCodeActivity
import com.lanrivio.memberapp.features.creditcard.CreditCardFragment
import com.lanrivio.memberapp.features.order.OrderHistoryFragment
import com.lanrivio.memberapp.features.setting.LevelDescriptionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.Ticket
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class MemberHomeTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Lazy, so the driver is built at first use inside a test, after the rule has set up the
     * server.
     */
    private val app by lazy { AppDriver(memberServer.server) }

    /**
     * Null-safe, so a view missing from the layout gives null and assertEquals fails on the value
     * instead of throwing.
     */
    private fun text(view: TextView?) = view?.text?.toString()

    @Test
    fun homeShowsTheMemberAndTheQrCodeOpensFullBright() {
        val st = memberServer.server.state
        val m = app.member("0944555666", "abc123", level = "20")
        // The shared server state is changed under its own lock, and the test takes the same lock
        // again before it adds points later.
        synchronized(st) {
            m.name = "王小明"; m.gender = "male"
            m.updatedAt = LocalDateTime.of(2026, 3, 4, 10, 20, 30)
            // These 1234 points show on the home as "1,234 點", grouped with a comma.
            st.addPoints(m, "消費", "消費積點", 1234)
            // Each ticket takes a fresh id and code from the state and runs from today to 30 days
            // later, so two of them make the count read "2".
            repeat(2) { m.tickets += Ticket(st.nextId(), st.ticketCode(), JsonObject(), st.now(), st.today(), st.today().plusDays(30)) }
        }
        app.start()
        val home = app.logIn("0944555666", "abc123")

        assertEquals("饗樂會員", text(home.memberLevel))
        assertEquals("1,234 點", text(home.tvPoint))
        assertEquals("王小明 先生", text(home.memberName))
        // The update time set above is shown as its date only, year/month/day separated by
        // slashes.
        assertEquals("更新日期：2026/03/04", text(home.updateTime))
        assertEquals("2", text(home.tvTicketNumber))
        // The QR image carries the member's mobile, as read back by qrText.
        assertEquals("0944555666", qrText(home.imageQRCode!!))

        // the member tab reloads the member from the server
        synchronized(st) { st.addPoints(m, "消費", "消費積點", 100) }
        // Tapping away to the index tab and back to the member tab is what reloads the member, so
        // the 100 added points turn 1,234 into 1,334.
        app.tap(app.activity.llLanrivioIndex)
        app.tap(app.activity.llMemberInfo)
        // The reload answers asynchronously, so the test waits for the new total before asserting
        // it.
        app.waitFor { text(home.tvPoint) == "1,334 點" }
        assertEquals("1,334 點", text(home.tvPoint))

        app.tap(home.imageQRCode)
        // Under Robolectric the tap only records the started intent, so the test builds
        // QrCodeActivity from that intent to inspect it.
        val started = shadowOf(app.activity).nextStartedActivity
        assertEquals(QrCodeActivity::class.java.name, started.component?.className)
        val qr = Robolectric.buildActivity(QrCodeActivity::class.java, started).setup().get()
        // A window brightness of 1.0f is the "full bright" in the test's name.
        assertEquals(1.0f, qr.window.attributes.screenBrightness)
        assertEquals("0944555666", qrText(qr.findViewById(R.id.img_qr_code)))
        // The QR screen shows the grouped total without the 點 suffix.
        assertEquals("1,334", qr.findViewById<TextView>(R.id.user_point).text.toString())
    }

    @Test
    fun aTemporaryMemberIsAGuestWithoutTicketsAndTheLinksOpenTheirScreens() {
        // With no level argument, the member shows as 臨時會員, with the placeholder name 貴賓 and 0
        // points.
        app.member("0944555666", "abc123")
        app.start()
        val home = app.logIn("0944555666", "abc123")
        assertEquals("臨時會員", text(home.memberLevel))
        assertEquals("貴賓", text(home.memberName))
        assertEquals("0 點", text(home.tvPoint))
        // Only the ticket count's container is checked, and it is not shown for this member.
        assertFalse((home.tvTicketNumber!!.parent as android.view.View).isShown)

        app.tap(home.memberName)
        assertNotNull(app.shown<MemberUpdateFragment>())
        // Tapping the member tab between links returns to the home, so each link is tried from
        // there.
        app.tap(app.activity.llMemberInfo)
        app.tap(home.levelLayout)
        assertNotNull(app.shown<LevelDescriptionFragment>())
        app.tap(app.activity.llMemberInfo)
        app.tap(home.gCreditCard)
        assertNotNull(app.shown<CreditCardFragment>())
        app.tap(app.activity.llMemberInfo)
        // tickets need a 饗樂 member: the upgrade dialog instead
        app.tap(home.gTicket)
        assertNotNull(app.shown<UpgradeDialog>())
        // The dialog is closed with its close icon before the next link is tried.
        app.tap(app.shown<UpgradeDialog>()!!.ivClose)
        app.tap(home.gOrderRecord)
        // The result of waitFor is asserted, so a timeout fails here, and the main view pager must
        // be on item 1.
        assertTrue(app.waitFor { app.shown<OrderHistoryFragment>() != null })
        assertEquals(1, app.activity.vpMain.currentItem)
    }
}
