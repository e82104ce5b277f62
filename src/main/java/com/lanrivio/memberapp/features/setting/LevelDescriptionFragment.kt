/*
 * Shows the member level explanation, read from an asset file and rendered as HTML, plus an
 * upgrade button that opens the member upgrade screen. initView loads the text, then hides the
 * button for guests and Simple members. onClick sends the button press to the parent fragment.
 */
package com.lanrivio.memberapp.features.setting

import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.data.ConstantValue
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.features.memberinfo.MemberUpgradeFragment

class LevelDescriptionFragment : HeaderBaseFragment(R.layout.fragment_level_description) {

    override val initTitleName: String = ConstantValue.SETTING_LEVEL_DESCRIPTION
    override val initShowBack: Boolean = true

    private val levelDescription: TextView? by bindView(R.id.text_level_description)
    private val btnUpgrade: Button? by bindView(R.id.btn_upgrade)

    override fun initView(view: View) {
        super.initView(view)

        btnUpgrade

        try {
            // The asset is read whole into one string. Any failure here, such as no context or a
            // missing file, is caught below and only logged, so the text view keeps whatever the
            // layout gave it.
            val text = context!!.assets.open("member_level.txt")
                .bufferedReader().use { it.readText() }
            Log.d(TAG, text)
            // On API 24 and up, the flags overload is used: compact mode, with div separators
            // rendered as single line breaks. Older versions use the one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                levelDescription?.text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV)
            } else {
                levelDescription?.text = Html.fromHtml(text)
            }
        } catch (e: Exception) {
            Log.d(TAG, e.toString())
        }

        // Upgrade is offered only to logged-in members whose type is not Simple. For example, a
        // logged-out user or a Simple member sees no button.
        if (!app.loginManager.isLogin || app.loginManager.memberType == LoginManager.MemberType.Simple) {
            btnUpgrade?.visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        // Rapid repeat taps return here, before the base click handling runs.
        if(checkClickAtSameTime()) return
        super.onClick(v)

        when(v?.id) {
            // The upgrade screen is added through the parent fragment, which must be a
            // BaseFragment or this cast throws.
            R.id.btn_upgrade -> {
                (parentFragment as BaseFragment).add(MemberUpgradeFragment())
            }
        }
    }

    override fun initEvent() {

    }
}
