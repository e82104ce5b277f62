package com.lanrivio.memberapp

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.startup.InitializationProvider
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.memberinfo.MemberFragment
import com.lanrivio.memberapp.features.memberinfo.MemberLoginFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.MemberServer
import java.time.Duration

/**
 * Runs the app as its user does, for the job tests: MainActivity under Robolectric against the
 * member server stand-in (MemberServerRule), with taps on views and the main looper idled while
 * the api calls' background threads answer.
 */
class AppDriver(val server: MemberServer) {
    lateinit var activity: MainActivity

    /** Starts the app for a returning user who has seen the teaching pages. */
    fun start(): MainActivity {
        resetAppSingletons()
        // Android starts the manifest's providers (WorkManager's initializer) before the app
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.lanrivio.memberapp.androidx-startup")
        MyApp.instance.loginManager.isTeachingPageShow = true
        MyApp.instance.loginManager.isOrderPageShow = true
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return activity
    }

    /** Lets time pass (the clock and real time) so that api calls answer and their callbacks run. */
    fun settle(millis: Long = 1_200) {
        val until = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Settles until [done] holds, for at most [millis]. */
    fun waitFor(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < until) settle(100)
        return done()
    }

    /** Taps a view past the screens' one-second double-tap guards, then lets the app answer. */
    fun tap(view: View?, settleMillis: Long = 1_200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        requireNotNull(view) { "no such view on the screen" }.performClick()
        settle(settleMillis)
    }

    fun type(view: EditText?, text: String) {
        requireNotNull(view) { "no such field on the screen" }.setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The added, shown fragment of type [T] that was added last, searched through every level. */
    inline fun <reified T : Fragment> shown(): T? = fragments(activity.supportFragmentManager)
        .filterIsInstance<T>().lastOrNull { it.isAdded && !it.isHidden && it.view != null }

    fun fragments(fm: FragmentManager): List<Fragment> =
        fm.fragments.flatMap { listOf(it) + if (it.isAdded) fragments(it.childFragmentManager) else emptyList() }

    /**
     * The app's dialog on top, if one shows. Robolectric has no Google Play services, so the
     * provider installer's "needs Google Play services" dialog may come up at any time; it is
     * not the app's own and is passed over.
     */
    fun dialog(): Dialog? = ShadowDialog.getShownDialogs()
        .lastOrNull { it.isShowing && texts(it.window!!.decorView).none { t -> "Google Play services" in t } }

    /** The showing dialog's text, as [textOf] reads it. */
    fun dialogText(): String? = dialog()?.let { textOf(it) }

    /** A dialog's message; for a dialog of the app's own layout, or one whose message is left empty, all its texts. */
    fun textOf(d: Dialog): String =
        d.findViewById<TextView>(android.R.id.message)?.text?.toString()?.takeIf { it.isNotEmpty() }
            ?: texts(d.window!!.decorView).joinToString("\n")

    fun texts(view: View): List<String> = when (view) {
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    /** Taps the showing dialog's button (DialogInterface.BUTTON_POSITIVE and so on). */
    fun tapDialog(which: Int = android.content.DialogInterface.BUTTON_POSITIVE) {
        val d = requireNotNull(dialog()) { "no dialog shows" }
        val button = (d as? androidx.appcompat.app.AlertDialog)?.getButton(which)
            ?: (d as android.app.AlertDialog).getButton(which)
        tap(button)
    }

    /** A member the server holds, made as the server makes one at sign-up. */
    fun member(mobile: String, password: String, level: String = "10"): stubserver.Member =
        synchronized(server.state) {
            val st = server.state
            stubserver.Member(st.nextId(), mobile, password, st.newReferralCode(), st.now())
                .also { it.level = level; st.members[it.id] = it }
        }

    /** Logs in through the member tab's login page, as the user does; ends on the member home. */
    fun logIn(mobile: String, password: String): MemberFragment {
        tap(activity.llMemberInfo)
        val login = requireNotNull(shown<MemberLoginFragment>()) { "the member tab shows no login page" }
        type(login.account, mobile)
        type(login.password, password)
        tap(login.btnLogin)
        check(waitFor { shown<MemberFragment>() != null }) { "login did not reach the member home: ${dialogText()}" }
        settle()
        return shown<MemberFragment>()!!
    }
}

/**
 * Drops the app's singletons and static state an earlier test in this JVM left behind (they keep
 * that test's application, its prefs and so its sign-in, and its order), as a new process would;
 * billing's stand-in is back to unpaid.
 */
fun resetAppSingletons() {
    listOf(
        com.lanrivio.memberapp.data.LoginManager::class.java, com.lanrivio.memberapp.data.PermissionManager::class.java,
        com.lanrivio.memberapp.features.creditcard.PayHelper::class.java, com.lanrivio.memberapp.database.AppDatabase::class.java,
        com.lanrivio.memberapp.util.ReviewUtil::class.java
    ).forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
    com.lanrivio.memberapp.util.ReviewUtil::class.java.getDeclaredField("reviewReceiver")
        .apply { isAccessible = true }.set(null, null)
    com.lanrivio.memberapp.data.StaticData.run { clearOrder(); isCreditCardAdd = false; isProductExist = true }
    com.lanrivio.memberapp.features.order.OrderFragment.IS_GO_TO_HISTORY = false
    com.lanrivio.memberapp.features.order.OrderFragment.IS_GO_TO_BACK = false
    com.lanrivio.memberapp.features.main.MainActivity.isRequestedReadExternalStoragePermission = false
    com.google.firebase.FirebaseApp.clearInstancesForTest()
    tech.cherri.tpdirect.TPDBilling.paid = false
}
