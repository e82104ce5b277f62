/*
 * Displays the logged-in user's mobile number as a QR code at full screen brightness, together
 * with the user's formatted point total. Both steps in initView read loginManager.userInfo.
 * Without a user, the image and the points are left as the layout defines them. Clicks are
 * dispatched by view id, and the close icon finishes the activity. Fade transitions run on resume
 * and when finishing.
 */
package com.lanrivio.memberapp.features.common

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import java.text.NumberFormat
import net.glxn.qrgen.android.QRCode

class QrCodeActivity : BaseActivity(R.layout.activity_qr_code_2) {

    override fun isTransparentActivity(): Boolean {
        return isTransparent
    }

    override fun initView() {
        setScreenBrightness()
        app.loginManager.userInfo?.mobile?.let {
            // Takes two thirds of the screen width and halves it, using integer division. A 1080
            // px screen gives 720, then 360, so the bitmap is 360×360. This reads display metrics,
            // so it needs no layout pass.
            val size = ((resources.displayMetrics.widthPixels * 2) / 3) / 2
            val bitmap = QRCode.from(it)
                .withSize(size, size)
                .withColor(Color.BLACK, Color.TRANSPARENT)
                .bitmap()

            imgQrCode.setImageBitmap(bitmap)
        }

        // forces the lazy view binding
        ivClose

        // Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale.
        val formatter = NumberFormat.getNumberInstance()
        // Without a logged-in user the points stay empty, as the QR block above is skipped.
        val user = app.loginManager.userInfo ?: return
        userPoint.text = formatter.format(user.totalBonus)
    }

    override fun initEvent() {
    }

    fun setScreenBrightness() {
        val lp: WindowManager.LayoutParams = window.attributes

        lp.screenBrightness = 1.0f

        window.attributes = lp
    }

    private val isTransparent = true
    private val ivClose by bindView<ImageView>(R.id.ivClose)
    private val imgQrCode by bindView<ImageView>(R.id.img_qr_code)
    private val userPoint by bindView<TextView>(R.id.user_point)
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llQrCode -> {
                startActivity(QrCodeActivity::class.java)
            }
            R.id.ivClose -> {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        }
    }
}
