/*
 * Shows an e-ticket for redemption. initView sets the window to full brightness and reads
 * GetETicket.TicketData from EXTRA_DATA into ticketData. It then fills the text views, draws a QR
 * code of ticketCode and rearranges the layout for the ticket's UseType. While the screen is
 * resumed, a broadcast receiver listens for the ETicketExchange action from MyFCMService. When a
 * message's tag matches ticketCode, it shows the success icon and sets RESPONSE_CODE_USED as the
 * activity result. Registration and unregistration are paired in onResume and onPause.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.GetETicket
import com.lanrivio.memberapp.model.UseType
import com.lanrivio.memberapp.service.MyFCMService
import net.glxn.qrgen.android.QRCode

class MemberCouponUseActivity : BaseActivity(R.layout.activity_member_coupon_use) {

    companion object {
        const val RESPONSE_CODE_USED = 3241
        const val EXTRA_DATA = "EXTRA_DATA"
    }

    private val isTransparent = true

    override fun isTransparentActivity(): Boolean {
        return isTransparent
    }

    var ticketData: GetETicket.TicketData? = null

    val tvGroupName: TextView by bindView(R.id.tvGroupName)
    val tvName: TextView by bindView(R.id.tvName)
    val tvText: TextView by bindView(R.id.tvText)
    val tvExpiredAt: TextView by bindView(R.id.tvExpiredAt)
    val tvDescription: TextView by bindView(R.id.tvDescription)
    val ivQRCode: ImageView by bindView(R.id.ivQRCode)
    val ivClose: ImageView by bindView(R.id.ivClose)
    val ivSuccessful: ImageView by bindView(R.id.ivSuccessful)
    val contentLayout: RelativeLayout by bindView(R.id.content_layout)
    val giftText: TextView by bindView(R.id.giftText)
    val tvTip1: TextView by bindView(R.id.tvTip1)
    val tvTip2: TextView by bindView(R.id.tvTip2)
    val description: ScrollView by bindView(R.id.description)

    override fun initView() {
        ivClose
        tvTip1
        tvTip2
        description
        setScreenBrightness()
        // A missing extra leaves ticketData null, and the views keep their layout defaults.
        intent.getParcelableExtra<GetETicket.TicketData>(EXTRA_DATA).let {
            ticketData = it
            it?.apply {
                tvGroupName.text = groupName
                tvName.text = name
                tvText.text = text
                if (expiredEndAt != null) {
                    // The IntRange substrings include both ends, so this needs at least eight
                    // characters: ABCDEFGH is shown as ABCD/EF/GH.
                    tvExpiredAt.text = "使用期限: " + expiredEndAt.substring(0..3) + "/" + expiredEndAt.substring(4..5) + "/" + expiredEndAt.substring(6..7)
                }
                // Inside apply, description and giftText resolve to the ticket's fields, not to
                // the activity's views of the same names. The views are reached through
                // this@MemberCouponUseActivity.
                if (description != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvDescription.text =
                            Html.fromHtml(this.description, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        @Suppress("DEPRECATION")
                        tvDescription.text = Html.fromHtml(this.description)
                    }
                } else {
                    tvDescription.text = ""
                }
                tvDescription.movementMethod = LinkMovementMethod.getInstance()

                // Posting delays generation until after layout, when ivQRCode.width has been
                // measured; before the first layout pass it is 0. A 600 px wide view gives a 300
                // by 300 bitmap with black modules on a transparent background.
                ivQRCode.post {
                    val myBitmap: Bitmap = QRCode.from(ticketCode)
                        .withSize(ivQRCode.width / 2, ivQRCode.width / 2)
                        .withColor(Color.BLACK, Color.TRANSPARENT).bitmap()
                    ivQRCode.setImageBitmap(myBitmap)
                }

                // A gift ticket shows its own giftText string in the activity's gift label.
                // Otherwise the label is removed from the layout.
                if (isGift) {
                    this@MemberCouponUseActivity.giftText.visibility = View.VISIBLE
                    this@MemberCouponUseActivity.giftText.text = this.giftText
                } else {
                    this@MemberCouponUseActivity.giftText.visibility = View.GONE
                }

                when (UseType.values().firstOrNull { it.useType == useType }) {

                    UseType.線上專用 -> {
                        // INVISIBLE hides the tips but keeps their space in the layout, unlike the
                        // GONE used for the QR code.
                        tvTip1.visibility = View.INVISIBLE
                        tvTip2.visibility = View.INVISIBLE
                        ivQRCode.visibility = View.GONE
                        findViewById<TextView>(R.id.useType).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.useType).text = getString(R.string.online_order)
                        findViewById<TextView>(R.id.useType).setBackgroundResource(R.drawable.bg_yellow_6dp)
                        //Discription bigger
                        this@MemberCouponUseActivity.description.layoutParams.height = 800
                        val params = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                        )
                        params.setMargins(0, 25, 0, 8)
                        params.addRule(RelativeLayout.BELOW, R.id.description)
                        this@MemberCouponUseActivity.giftText.gravity = Gravity.CENTER_HORIZONTAL
                        this@MemberCouponUseActivity.giftText.layoutParams = params
                    }
                    UseType.線下專用 -> {
                        ivQRCode.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.useType).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.useType).text = getString(R.string.offline_order)
                        findViewById<TextView>(R.id.useType).setBackgroundResource(R.drawable.bg_green_6dp)

                    }
                    else -> {
                        ivQRCode.visibility = View.VISIBLE
                        findViewById<TextView>(R.id.useType).visibility = View.GONE
                    }
                }
            }
        }

        // Clamps the panel to 99% of the display height, for example 1980 px on a 2000 px display.
        // After clamping, the height no longer exceeds the cap, so later layout passes leave it
        // alone.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener {

            val maxHeight = resources.displayMetrics.heightPixels * 0.99
            if (contentLayout.height > maxHeight) {
                contentLayout.layoutParams = contentLayout.layoutParams.apply {
                    this.height = maxHeight.toInt()
                }
            }
        }
    }

    override fun initEvent() {

    }

    override fun onClick(v: View?) {
        if (v?.id == ivClose.id) {
            finish()
        }
    }

    /**
     * window.attributes is assigned back so that the window applies the change. 1.0f is full
     * brightness, for this window only.
     */
    private fun setScreenBrightness() {
        val attributes = window.attributes
        attributes.screenBrightness = 1.0f
        window.attributes = attributes
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        // Registered here and unregistered in onPause, so ticket-used notifications are handled
        // only while this screen is in the foreground.
        registerReceiver(receiver, MyFCMService.getBroadcastFilter(MyFCMService.Action.ETicketExchange))
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        }
        unregisterReceiver(receiver)
    }

    /**
     * The message is read with this activity's EXTRA_DATA key; a broadcast without it, or for
     * another ticket, is ignored. A match shows ivSuccessful and sets RESPONSE_CODE_USED, which
     * the caller receives when the activity finishes.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.getParcelableExtra<MyFCMService.FirebaseMessage>(EXTRA_DATA)
                ?.also {
                    Log.d(TAG, "收到通知: " + it.tag)
                    if (ticketData?.ticketCode == it.tag) {
                        ivSuccessful.visibility = View.VISIBLE
                        setResult(RESPONSE_CODE_USED)
                    }
                }
        }

    }

}
