/*
 * Shows one coupon's details on a transparent screen that fades in and out. initView reads a
 * CouponInfo from the launching intent's EXTRA_DATA extra, stores it in couponInfo, and copies its
 * fields into the bound views. It renders the comment as HTML with tappable links and picks a
 * use-type badge from the UseType enum. A global layout listener then caps the content panel's
 * height. Tapping the close icon finishes the activity.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.model.CouponInfo
import com.lanrivio.memberapp.model.UseType

class MemberCouponChangeActivity : BaseActivity(R.layout.activity_member_coupon_change) {

    private val isTransparent = true

    companion object {
        const val RESPONSE_CODE_USED = 3241
        const val EXTRA_DATA = "EXTRA_DATA"
    }

    override fun isTransparentActivity(): Boolean {
        return isTransparent
    }

    var couponInfo: CouponInfo? = null

    val tvGroupName: TextView by bindView(R.id.tvGroupName)
    val tvName: TextView by bindView(R.id.tvName)
    val tvText: TextView by bindView(R.id.tvText)
    val tvUseDateText: TextView by bindView(R.id.tvUseDateText)
    val tvExpiredAt: TextView by bindView(R.id.tvExpiredAt)
    val tvDescription: TextView by bindView(R.id.tvDescription)
    val ivClose: ImageView by bindView(R.id.ivClose)
    val ivSuccessful: ImageView by bindView(R.id.ivSuccessful)
    val contentLayout: LinearLayout by bindView(R.id.content_layout)

    override fun initView() {
        ivClose
        // A missing extra leaves couponInfo null and skips all the binding below, so the views
        // keep their layout defaults.
        intent.getParcelableExtra<CouponInfo>(EXTRA_DATA).let {
            couponInfo = it
            it?.apply {

                tvGroupName.text = groupName
                tvName.text = name
                tvText.text = text
                Glide.with(this@MemberCouponChangeActivity).load(imgUrl).into(findViewById(R.id.imageCoupon))
                if (expiredAt != null) {
                    // substring with an IntRange includes both ends, so this needs at least eight
                    // characters and splits them 4/2/2: ABCDEFGH becomes ABCD/EF/GH. A shorter
                    // value throws.
                    tvExpiredAt.text = "兌換期限：" + expiredAt.substring(0..3) + "/" + expiredAt.substring(4..5) + "/" + expiredAt.substring(6..7)
                }
                tvUseDateText.text = "使用期限：$useDateText"
                if (comment != null) {
                    // The overload that takes flags exists from API 24. Older devices use the
                    // deprecated one-argument form, and both return a Spanned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvDescription.text =
                            Html.fromHtml(comment, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        @Suppress("DEPRECATION")
                        tvDescription.text = Html.fromHtml(comment)
                    }
                } else {
                    tvDescription.text = ""
                }
                // Without this movement method, links in the rendered comment would show but would
                // not respond to taps.
                tvDescription.movementMethod = LinkMovementMethod.getInstance()

                // firstOrNull returns null when no UseType carries this code, which falls to the
                // else branch and hides the badge.
                when (UseType.values().firstOrNull { it.useType == useType }) {

                    UseType.線上專用 -> {
                        findViewById<TextView>(R.id.useType).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.useType).text = getString(R.string.online_order)
                        findViewById<TextView>(R.id.useType).setBackgroundResource(R.drawable.bg_yellow_6dp)
                    }
                    UseType.線下專用 -> {
                        findViewById<TextView>(R.id.useType).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.useType).text = getString(R.string.offline_order)
                        findViewById<TextView>(R.id.useType).setBackgroundResource(R.drawable.bg_green_6dp)
                    }
                    else -> {
                        findViewById<TextView>(R.id.useType).visibility = View.GONE
                    }
                }

            }
        }

        // The listener runs on every layout pass and is never removed. Once clamped, the height
        // equals the cap and is no longer greater, so the check stops firing. On a 2000 px tall
        // display the cap is 1240 px.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener {

            val maxHeight = resources.displayMetrics.heightPixels * 0.62
            if (contentLayout.height > maxHeight) {
                contentLayout.layoutParams = contentLayout.layoutParams.apply {
                    this.height = maxHeight.toInt()
                }
            }
        }
    }

    override fun initEvent() {

    }

    /**
     * Only a click on the close icon is handled; any other view, or a null view, is ignored.
     */
    override fun onClick(v: View?) {
        if (v?.id == ivClose.id) {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
    }

    override fun onPause() {
        super.onPause()
        // The fade is applied on pause only when the activity is finishing, so opening another
        // activity on top keeps the default transition.
        if (isFinishing) {
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        }
    }

}
