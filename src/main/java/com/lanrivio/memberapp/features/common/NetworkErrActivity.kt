/*
 * Shows a full-brightness screen with a QR code built from the logged-in user's mobile number. The
 * user can close it with the button only once a network connection is back. initView raises the
 * window brightness and then draws the code after layout. Fade transitions run on resume and again
 * when the activity is finishing.
 */
package com.lanrivio.memberapp.features.common

import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.util.NetworkUtil
import net.glxn.qrgen.android.QRCode

class NetworkErrActivity : BaseActivity(R.layout.activity_network_error) {

    override fun isTransparentActivity(): Boolean {
        return isTransparent
    }

    override fun initView() {
        setScreenBrightness()
        // Posting waits until the view is laid out, so its width is known. For example, a 600 px
        // wide view yields a 300×300 bitmap. With no user or no mobile number, the image is never
        // made visible.
        ivQRCode.post {
            app.loginManager.userInfo?.mobile?.let {
                val bitmap = QRCode.from(it)
                        .withSize(ivQRCode.width/2, ivQRCode.width/2)
                        .withColor(Color.BLACK, Color.TRANSPARENT)
                        .bitmap()

                ivQRCode.setImageBitmap(bitmap)
                ivQRCode.visibility = View.VISIBLE
            }
        }
        // forces the lazy view binding
        linearbtn
    }

    override fun initEvent() {
    }

    fun setScreenBrightness() {
        val lp: WindowManager.LayoutParams = window.attributes

        // 1.0f is the window brightness maximum, and it overrides the system setting while this
        // window is shown.
        lp.screenBrightness = 1.0f

        window.attributes = lp
    }

    private val isTransparent = true

    val linearbtn by bindView<LinearLayout>(R.id.linearbtn)
    val ivQRCode by bindView<ImageView>(R.id.ivQRCode)

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linearbtn -> {
                // When offline, the click does nothing and the screen stays up.
                if(NetworkUtil.isNetworkAvailable(this))  finish()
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
