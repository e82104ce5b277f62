/*
 * Shows a transparent network-error screen whose single button closes it only when a connection is
 * available. Unlike the QR variant, it sets no brightness and draws no code. Fade transitions run
 * on resume and again when the activity is finishing.
 */
package com.lanrivio.memberapp.features.common

import android.view.View
import android.widget.LinearLayout
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.util.NetworkUtil

class NetworkErrActivity2 : BaseActivity(R.layout.activity_network_error2) {

    override fun isTransparentActivity(): Boolean {
        return isTransparent
    }

    override fun initView() {
        // forces the lazy view binding
        linearbtn
    }

    override fun initEvent() {
    }


    private val isTransparent = true

    val linearbtn by bindView<LinearLayout>(R.id.linearbtn)

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.linearbtn -> {
                // When offline, the click is ignored and the screen stays.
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
