/*
 * Signs the user out as soon as the screen is built, then shows a dialog with a single confirm
 * button asking them to sign in again. Confirming starts MainActivity as a fresh task, so no
 * earlier screen stays on the back stack. A one-second guard on the button stops repeated taps
 * from launching it more than once. The activity fades in and fades out when it finishes.
 */
package com.lanrivio.memberapp.features

import android.content.Intent
import android.os.SystemClock
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.features.main.MainActivity

class TokenInvalidActivity : BaseActivity(R.layout.activity_base) {

    companion object {
        /**
         * Public action string exposed for other code to refer to this screen.
         */
        const val action = "quburger.member.token.invalid"
    }

    override fun initView() {
        // Sign-out runs before the dialog appears, so the session is already cleared whether or
        // not the user taps the button.
        app.loginManager.signOut()

        showDialog("已由此裝置登出", "基於安全性考量，為保護您的帳號使用安全，需重新登入您的帳號，請您重新登入以繼續使用本服務。", object : DialogButtonControl {
            override val showNegativeButton = false

            override val positiveTitle = null

            override val negativeTitle: String? = null

            override val showPositiveButton = true

            override fun positiveClick(dialog: AlertDialog) {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val intent = Intent(this@TokenInvalidActivity, MainActivity::class.java)
                // NEW_TASK together with CLEAR_TASK discards the existing task's activities,
                // including this one, before MainActivity starts.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }

            override fun negativeClick(dialog: AlertDialog) {

            }
        })

    }

    override fun initEvent() {

    }

    override fun onClick(v: View?) {

    }

    private var lastClickTime: Long = 0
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
