/*
 * Displays an order number as a QR code in a dialog-style screen, with the window's brightness
 * raised to maximum while it is shown. The order number arrives as the OrderNumber intent extra.
 * If that extra is missing, the image is left empty. onClick routes the QR-code row to
 * QrCodeActivity and the close icon to finish. The screen fades in and fades out when it finishes.
 */
package com.lanrivio.memberapp.features.common

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView

import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R

import net.glxn.qrgen.android.QRCode

class FoodLockerDialogActivity : BaseActivity(R.layout.activity_food_locker_dailog) {

    companion object {
        const val OrderNumber = "order_number"
    }

    private val ivClose: ImageView by bindView(R.id.ivClose)
    private val imgQrCode: ImageView by bindView(R.id.img_qr_code)

    override fun initView() {
        setScreenBrightness()

        ivClose
        val extras = intent.extras
        val orderNumber = extras?.getString(OrderNumber)

        orderNumber?.let {
            // The QR side is one third of the screen width. For example, on a 1080 px wide screen,
            // 1080 * 2 / 3 = 720 and 720 / 2 = 360 px square.
            val width = resources.displayMetrics.widthPixels * 2 / 3
            val qrSize = width / 2
            val bitmap: Bitmap = QRCode.from(it)
                .withSize(qrSize, qrSize)
                .withColor(Color.BLACK, Color.TRANSPARENT)
                .bitmap()
            imgQrCode.setImageBitmap(bitmap)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llQrCode -> {
                startActivity(QrCodeActivity::class.java)
            }
            R.id.ivClose -> {
                this@FoodLockerDialogActivity.finish()
            }
        }
    }

    fun setScreenBrightness() {
        val layoutParams = window.attributes
        // A value of 1F asks for full brightness for this window only. It does not change the
        // system setting.
        layoutParams.screenBrightness = 1F
        window.attributes = layoutParams
    }

    override fun initEvent() {

    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing)
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
    }
}
