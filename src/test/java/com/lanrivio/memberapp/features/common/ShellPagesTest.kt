/*
 * Checks the screens the shell starts outside its tabs, using AppDriver against the stub member
 * server. nextStarted takes intents off the application's started-activity queue, and each screen
 * is then built from its intent with Robolectric to check its behaviour. Connectivity is faked by
 * setting the shadow ConnectivityManager's active network and broadcasting CONNECTIVITY_ACTION. QR
 * contents are decoded back from the image views with qrText.
 */
package com.lanrivio.memberapp.features.common

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.ImageView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.TokenInvalidActivity
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.main.startShell
import com.lanrivio.memberapp.features.memberinfo.MemberAreaViews.qrText
import com.lanrivio.memberapp.features.notification.NotificationDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The app's own screens outside the tabs: QR pages, network loss, deep links, token invalid. */
@RunWith(RobolectricTestRunner::class)
class ShellPagesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Being lazy, the driver is first built inside a test body, after the rule's before() has
     * started the server and set the api host.
     */
    private val app by lazy { AppDriver(memberServer.server) }

    /** The next activity the app started that [match]es, past any others started before it. */
    private fun nextStarted(what: String, match: (Intent) -> Boolean): Intent {
        // Each intent that does not match is taken off the queue and dropped. An empty queue
        // throws an AssertionError that names what was expected.
        while (true) {
            val i = shadowOf(MyApp.instance).nextStartedActivity ?: throw AssertionError("no $what was started")
            if (match(i)) return i
        }
    }

    /**
     * Matches on the started component's class name.
     */
    private fun nextStarted(type: Class<*>) = nextStarted(type.simpleName) { it.component?.className == type.name }

    private fun setOnline(online: Boolean) {
        val cm = MyApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Online means a connected Wi-Fi NetworkInfo; offline means no active network at all.
        shadowOf(cm).setActiveNetworkInfo(if (online) ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            android.net.NetworkInfo.State.CONNECTED) else null)
    }

    @Test
    fun theMemberAndFoodLockerQrPagesShowTheirValueBrightAndClose() {
        // Creates the member on the stub server so logIn can succeed.
        app.member("0911333666", "abc123")
        app.startShell()
        val home = app.logIn("0911333666", "abc123")
        app.tap(home.imageQRCode)
        val started = nextStarted(QrCodeActivity::class.java)
        val qr = Robolectric.buildActivity(QrCodeActivity::class.java, started).setup().get()
        // The QR page raises the window brightness to the full 1.0.
        assertEquals(1.0f, qr.window.attributes.screenBrightness)
        // The member QR encodes the member's mobile.
        assertEquals("0911333666", qrText(qr.findViewById(R.id.img_qr_code)))
        qr.findViewById<android.view.View>(R.id.ivClose).performClick()
        assertTrue(qr.isFinishing)
        // the page made again after the user signed out shows no points
        MyApp.instance.loginManager.signOut()
        // Built again from the same intent after signOut, the page leaves the points text empty.
        val again = Robolectric.buildActivity(QrCodeActivity::class.java, started).setup().get()
        assertEquals("", again.findViewById<android.widget.TextView>(R.id.user_point).text.toString())

        // The order number passed as the extra is exactly what the locker QR encodes.
        val locker = Robolectric.buildActivity(FoodLockerDialogActivity::class.java,
            Intent(MyApp.instance, FoodLockerDialogActivity::class.java).putExtra(FoodLockerDialogActivity.OrderNumber, "A0001234"))
            .setup().get()
        assertEquals(1.0f, locker.window.attributes.screenBrightness)
        assertEquals("A0001234", qrText(locker.findViewById(R.id.img_qr_code)))
        locker.findViewById<android.view.View>(R.id.ivClose).performClick()
        assertTrue(locker.isFinishing)
    }

    @Test
    fun aLostNetworkOpensTheOfflinePagesWhichCloseOnlyOnceItIsBack() {
        app.startShell()
        setOnline(false)
        // With no active network, the broadcast makes the app start the guest offline page, since
        // nobody is signed in yet.
        MyApp.instance.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.settle(300)
        val guest = nextStarted(NetworkErrActivity2::class.java)
        val page2 = Robolectric.buildActivity(NetworkErrActivity2::class.java, guest).setup().get()
        // A tap while still offline leaves the page open.
        page2.findViewById<android.view.View>(R.id.linearbtn).performClick()
        assertFalse("stays while offline", page2.isFinishing)
        setOnline(true)
        app.tap(page2.findViewById(R.id.linearbtn))
        assertTrue(page2.isFinishing)

        // a member's offline page shows the member QR
        app.member("0911333777", "abc123")
        // Once signed in, losing the network starts NetworkErrActivity instead of
        // NetworkErrActivity2.
        app.logIn("0911333777", "abc123")
        setOnline(false)
        MyApp.instance.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.settle(300)
        val member = nextStarted(NetworkErrActivity::class.java)
        val page = Robolectric.buildActivity(NetworkErrActivity::class.java, member).setup().get()
        // The test settles again after building the page, before it reads the QR.
        app.settle(300)
        assertEquals("0911333777", qrText(page.findViewById(R.id.ivQRCode)))
        assertEquals(1.0f, page.window.attributes.screenBrightness)
        page.findViewById<android.view.View>(R.id.linearbtn).performClick()
        assertFalse(page.isFinishing)
        setOnline(true)
        app.tap(page.findViewById(R.id.linearbtn))
        assertTrue(page.isFinishing)
    }

    @Test
    fun aDeepLinkOpensItsNotificationAndAPlainOneTheApp() {
        // A link carrying id=2 makes ParseDeepLinkActivity finish itself and start MainActivity
        // with that intent.
        val link = Robolectric.buildActivity(ParseDeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.shop.example/event?id=2"))).setup().get()
        assertTrue(link.isFinishing)
        val started = nextStarted(MainActivity::class.java)

        // The singletons are reset and both page flags set to true before MainActivity is built
        // from the intent the link started.
        com.lanrivio.memberapp.resetAppSingletons()
        MyApp.instance.loginManager.isTeachingPageShow = true
        MyApp.instance.loginManager.isOrderPageShow = true
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))   // a device up for a while
        app.activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertTrue(app.waitFor { app.shown<NotificationDetailFragment>() != null })
        // The notification opens on tab index 4, with Bundle_Id 2 taken from the link's id=2.
        assertEquals(4, app.activity.vpMain.currentItem)
        assertEquals(2L, app.shown<NotificationDetailFragment>()!!.requireArguments().getLong("Bundle_Id"))

        val plain = Robolectric.buildActivity(ParseDeepLinkActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://redirect.shop.example/home"))).setup().get()
        val main = nextStarted(MainActivity::class.java)
        // A link with no id starts MainActivity with no extras.
        assertNull(main.extras)
        assertTrue(plain.isFinishing)
    }

    @Test
    fun aRevokedTokenSignsOutOnTheTokenInvalidPage() {
        app.member("0911333888", "abc123")
        app.startShell()
        app.logIn("0911333888", "abc123")
        // Clearing the stub's sessions under its lock makes the member's jwt unknown to the
        // server.
        synchronized(memberServer.server.state) { memberServer.server.state.sessions.clear() }
        app.tap(app.activity.llLanrivioIndex)
        app.tap(app.activity.llMemberInfo)   // the member page reloads the member: "0006"

        // The token-invalid page is matched by its intent action, not by class.
        val started = nextStarted("the token-invalid page") { it.action == TokenInvalidActivity.action }
        val page = Robolectric.buildActivity(TokenInvalidActivity::class.java, started).setup().get()
        assertFalse(MyApp.instance.loginManager.isLogin)
        // Picks the last shown dialog whose message contains the security notice.
        val notice = org.robolectric.shadows.ShadowDialog.getShownDialogs().last {
            it.findViewById<android.widget.TextView>(android.R.id.message)?.text?.contains("基於安全性考量") == true }
        assertTrue(notice.isShowing && "已由此裝置登出" in app.texts(notice.window!!.decorView))
        app.tap((notice as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        val main = nextStarted(MainActivity::class.java)
        // The positive button restarts MainActivity with both NEW_TASK and CLEAR_TASK set.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
