/*
 * Shows the member terms, read from an asset as HTML, in one of two modes chosen by a boolean
 * argument. In one mode an agree button leads on to the registration info screen. In the other the
 * screen is read-only, the terms fill it, and there is a back button. initView renders the text
 * and applies the mode, and onResume returns the scroll to the top each time the screen resumes.
 */
package com.lanrivio.memberapp.features.setting

import android.content.res.Resources
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberRegInfoFragment
import java.io.ByteArrayOutputStream

class MemberTermsFragment : HeaderBaseFragment(R.layout.fragment_member_terms) {

    companion object {
        /**
         * Argument key; when it is true, the agree button stays visible.
         */
        val BUNDLE_AGREE = "showAgree"
    }

    override var initShowBack: Boolean = false
    override val initTitleName: String = "詳讀會員條款"

    private val btnAgree: Button? by bindView(R.id.btnAgree)
    private val termData: TextView? by bindView(R.id.term_data)
    private val scrollView: ScrollView? by bindView(R.id.scrollView)

    override fun initView(view: View) {
        super.initView(view)

        btnAgree
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            termData?.text = Html.fromHtml(readText(), Html.FROM_HTML_MODE_COMPACT or Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV)
        } else {
            termData?.text = Html.fromHtml(readText())
        }

        // without the agree flag, hide the button and let the terms fill the screen
        arguments?.let {
            // With no arguments bundle at all, this block is skipped and the agree button stays. A
            // bundle that lacks the key reads false and hides it.
            if(!it.getBoolean(BUNDLE_AGREE)) {
                btnAgree?.visibility = View.GONE
                val lp = scrollView?.layoutParams
                lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
                scrollView?.layoutParams = lp
                // Side padding is kept and the top is zeroed. The bottom becomes 35 scaled by the
                // system display density, e.g. 35 × 3.0 = 105 px on a density-3 screen.
                termData?.setPadding(termData?.paddingLeft ?: 0, 0, termData?.paddingRight ?: 0,
                    Resources.getSystem().displayMetrics.density.times(35).toInt())
                // Back navigation is turned on only in this read-only mode, since initShowBack
                // starts false.
                isShowBack = true
            }
        }
    }

    /**
     * Copies the asset one byte at a time into a buffer and decodes it with the platform default
     * charset. On any exception it logs and returns an empty string, so the view shows no terms.
     */
    private fun readText(): String =
        try {
            val iStream = context!!.assets.open("member_term.txt")
            val buffer = ByteArrayOutputStream()

            var b = iStream.read()
            while (b != -1) {
                buffer.write(b)
                b = iStream.read()
            }
            iStream.close()
            buffer.toString()

        } catch (e: Exception) {
            Log.d(TAG, e.toString())
            ""
        }

    override fun onClick(v: View?) {
        if(checkClickAtSameTime()) return
        super.onClick(v)

        when(v?.id) {
            R.id.btnAgree -> {
                // The registration screen is added through the parent, which must be a
                // MemberInfoFragment, and updateView is called straight after add.
                val fragment = MemberRegInfoFragment()
                (parentFragment as MemberInfoFragment).add(fragment)
                fragment.updateView()
            }
        }
    }

    override fun initEvent() {

    }

    override fun onResume() {
        super.onResume()
        // Both calls send the view to the top, so coming back to this screen starts at the first
        // line of the terms.
        scrollView?.fullScroll(ScrollView.FOCUS_UP)
        scrollView?.scrollTo(0, 0)
    }
}
