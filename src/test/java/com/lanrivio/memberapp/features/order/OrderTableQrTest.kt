/*
 * Takes dine-in scanning from the Order tab through the camera permission, the scanner activity
 * and the in-store order page. Each QR code is rendered to a PNG in a temporary folder, and a
 * system property points the scanner's camera provider at that file, so each scan reads a chosen
 * image. Started activities are read from Robolectric shadows, first the application's for the
 * scanner and then the scanner's own for the in-store page, which is then built from that intent.
 */
package com.lanrivio.memberapp.features.order

import android.Manifest
import android.app.Application
import android.content.Intent
import android.webkit.WebView
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.RuntimeEnvironment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.After
import com.lanrivio.memberapp.resetAppSingletons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Dine-in: scanning a table's QR code from the Order tab. */
@RunWith(RobolectricTestRunner::class)
class OrderTableQrTest {
    @get:Rule
    val memberServer = MemberServerRule()
    @get:Rule
    val temp = TemporaryFolder()
    private val app by lazy { AppDriver(memberServer.server) }

    /** Others' tests in this JVM find no signed-in app. */
    @After
    fun freshApp() = resetAppSingletons()

    @After
    fun noCamera() {
        // Cleared so that a later test's scanner does not read this test's image.
        System.clearProperty(ProcessCameraProvider.IMAGE_PROPERTY)
    }

    /** A PNG holding a QR code of [text], as the camera would see it printed on the table. */
    private fun qrImage(text: String): File {
        // The image is 300 by 300 pixels, one per matrix cell, black where the matrix is set and
        // white elsewhere.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height)
            img.setRGB(x, y, if (matrix.get(x, y)) 0x000000 else 0xFFFFFF)
        return temp.newFile().also { ImageIO.write(img, "png", it) }
    }

    @Test
    fun scansATableQrIntoTheInStoreOrderPage() {
        val application = RuntimeEnvironment.getApplication()
        app.member("0912000501", "abc123")
        app.start()
        app.logIn("0912000501", "abc123")
        app.tap(app.activity.llOrder)
        val select = requireNotNull(app.shown<OrderSelectFragment>()) { "the Order tab shows no 我要點餐 page" }

        // without the camera permission: the permission dialog, and no scanner
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA)
        // Drains what start-up queued, so the checks below see only what the scan button starts.
        while (shadowOf(application).nextStartedActivity != null) { } // the app's start-up requests
        app.tap(select.view!!.findViewById(R.id.imageView_inside))
        assertTrue(app.dialogText()!!.contains("需要您的相機權限來掃描QR Code"))
        // With the permission denied, the tap shows the permission dialog and starts no scanner.
        assertNull(shadowOf(application).nextStartedActivity)
        app.dialog()!!.dismiss()

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        app.tap(select.view!!.findViewById(R.id.imageView_inside))
        val scan = shadowOf(application).nextStartedActivity
        assertEquals(OrderScannerBarcodeActivity::class.java.name, scan.component!!.className)

        // another QR: asked to scan again
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, qrImage("https://elsewhere.example/t?table=3").path)
        // The scanner is built from the intent the tap started. A code whose address is not the
        // table page brings up the rescan dialog and starts nothing.
        val scanner = Robolectric.buildActivity(OrderScannerBarcodeActivity::class.java, scan).setup()
        assertTrue(app.waitFor { app.dialog() != null })
        assertTrue(app.dialogText()!!.contains("請重新掃描QR CODE"))
        assertNull(shadowOf(scanner.get()).nextStartedActivity)

        // the table's QR: the in-store order page opens on its URL, the scanner closes
        val url = "https://redirect.shop.example/table/A001?table=12"
        // Set before tapping the dialog's positive button, so the next scan reads the table's
        // code.
        System.setProperty(ProcessCameraProvider.IMAGE_PROPERTY, qrImage(url).path)
        app.tap(app.dialog()!!.findViewById(R.id.tvPositive))
        // The scan result arrives later, so the test waits for a started activity before taking
        // it.
        assertTrue(app.waitFor { shadowOf(scanner.get()).peekNextStartedActivity() != null })
        val inside = shadowOf(scanner.get()).nextStartedActivity
        assertEquals(OrderInSideActivity::class.java.name, inside.component!!.className)
        // The whole scanned value, query included, reaches the in-store page as its url extra.
        assertEquals(url, inside.getStringExtra("url"))
        assertTrue(scanner.get().isFinishing)
        val page = Robolectric.buildActivity(OrderInSideActivity::class.java, inside).setup().get()
        // Built from that intent, the in-store page loads the same url in its WebView.
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
