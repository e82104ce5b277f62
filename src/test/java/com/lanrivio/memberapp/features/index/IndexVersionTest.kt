/*
 * Checks the update dialog the shell shows after asking the server for versions, against the app's
 * own 1.1.27. A current version above it with the minimum below gives an optional offer: it shows
 * once, and its button opens the store page. A minimum above it gives a forced dialog with no
 * cancel button, shown again on every resume. Versions matching the app give no dialog.
 */
package com.lanrivio.memberapp.features.index

import android.content.Intent
import com.google.gson.JsonObject
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.main.startShell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class IndexVersionTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    /**
     * JsonObject.add replaces any existing "android" entry, so calling this again changes the
     * answer for later requests.
     */
    private fun serverVersions(current: String, minimum: String) = synchronized(memberServer.server.state) {
        memberServer.server.state.seed.versions.add("android", JsonObject().apply {
            addProperty("current", current); addProperty("minimum", minimum)
        })
    }

    @Test
    fun anOptionalUpdateIsOfferedOnceAndDownloadOpensTheStore() {
        // 1.1.0 ≤ 1.1.27 < 1.2.0 makes this the optional case.
        serverVersions("1.2.0", "1.1.0")
        val main = app.startShell()
        assertTrue(app.waitFor { app.dialog() != null })
        assertEquals("目前已有最新版本可供下載，歡迎至商店下載最新版本", app.dialogText())
        // The dialog's button starts an ACTION_VIEW intent for the store's market URL and closes
        // the dialog.
        app.tapDialog()
        val market = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        assertEquals("market://details?id=com.lanrivio.memberapp", market.dataString)
        assertNull(app.dialog())

        // A pause and resume does not bring the optional offer back.
        main.pause().resume()
        app.settle()
        assertNull("offered once", app.dialog())
    }

    @Test
    fun theVersionAnswersDecideTheDialog() {
        // forced: the app's 1.1.27 is below the minimum; shown again on every resume, no cancel
        serverVersions("1.3.0", "1.2.0")
        // 1.1.27 is below the 1.2.0 minimum, so the update is forced.
        val main = app.startShell()
        assertTrue(app.waitFor { app.dialog() != null })
        assertEquals("目前已有最新版本可供下載，請至商店下載最新版本", app.dialogText())
        val forced = app.dialog() as androidx.appcompat.app.AlertDialog
        // Counts as missing whether the negative button is null or just hidden.
        assertFalse(forced.getButton(android.content.DialogInterface.BUTTON_NEGATIVE)?.isShown ?: false)
        // Counts every dialog ever shown with the forced message, so a second showing adds to the
        // count even though the first is never dismissed.
        val forcedShown = { ShadowDialog.getShownDialogs().count {
            it.findViewById<android.widget.TextView>(android.R.id.message)?.text == "目前已有最新版本可供下載，請至商店下載最新版本" } }
        assertEquals(1, forcedShown())
        main.pause().resume()
        assertTrue("shown again on resume", app.waitFor { forcedShown() == 2 })

        // up to date: no dialog after the next resume
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        // Dialogs are dismissed first so that app.dialog() below sees only what the next resume
        // shows.
        serverVersions("1.1.27", "1.1.0")
        main.pause().resume()
        // A fixed settle rather than waitFor, because the check is that nothing appears.
        app.settle(2_000)
        assertNull(app.dialog())
        assertNotNull(app.shown<AdFragment>())
    }
}
