/*
 * Shows the upgrade dialog layout as an activity whose only action is the close button, which
 * finishes it. Fade transitions run on resume and again in onPause when the activity is finishing,
 * so both entry and exit fade.
 */
package com.lanrivio.memberapp.features.common

import android.view.View
import android.widget.ImageButton
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R

class UpgradeActivity : BaseActivity(R.layout.dlg_upgrade) {

    override fun initView() {
        // forces the lazy view binding
        ivClose
    }

    override fun initEvent() {
    }

    private val ivClose by bindView<ImageButton>(R.id.ivClose)

    override fun onClick(v: View?) {
        when (v?.id) {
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
