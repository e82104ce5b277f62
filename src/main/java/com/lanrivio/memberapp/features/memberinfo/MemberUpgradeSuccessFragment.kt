/*
 * Shows the outcome of a membership upgrade: the upgrade and referral bonus amounts come from the
 * arguments bundle and are formatted into three text views. Two ways lead to the member tab, the
 * start button and a clickable span inside textGoToMember. Both install the same lazily created
 * MemberFragment as the first page of the MemberInfoFragment at index 0 of MainActivity's pager,
 * then simulate a click on llMemberInfo. The recommend button builds a referral message from
 * StaticData.sharePath and the logged-in user's referral code, and hands it to a share chooser.
 * The host activity must be MainActivity.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.main.MainActivity
import java.text.NumberFormat

class MemberUpgradeSuccessFragment : HeaderBaseFragment(R.layout.fragment_member_upgrade_success){

    /**
     * Argument keys: callers put integer strings under them, because initView parses each value
     * with toInt.
     */
    companion object {
        val BONUS_UPGRADE = "upgradeBonus"
        val BONUS_REFERRER = "referrerBonus"
    }

    val btn_start_use: Button? by bindView(R.id.btn_start_use)
    val btn_start_recommend: Button? by bindView(R.id.btn_start_recommend)
    val bonus: TextView? by bindView(R.id.bonus)
    val sharebonus: TextView? by bindView(R.id.sharebonus)
    val textGoToMember: TextView? by bindView(R.id.go_to_member)
    val textUpgradeBonus: TextView? by bindView(R.id.upgrade_bonus)

    /**
     * Lazy, so the button and the span install one shared instance rather than a new fragment per
     * tap.
     */
    val memberFragment: MemberFragment by lazy {
        MemberFragment()
    }

    override val initShowBack: Boolean
        get() = false

    override val initTitleName: String
        get() = ""

    override fun initView(view: View) {
        super.initView(view)
        btn_start_use?.setOnClickListener(this)
        btn_start_recommend?.setOnClickListener(this)
        setGoToMemberTextView()

        // A missing key yields the "0" default, and the elvis covers a null arguments bundle. A
        // non-integer value makes toInt throw NumberFormatException.
        val bonusUpgrade = arguments?.getString(BONUS_UPGRADE, "0") ?: "0"
        val bonusReferrer = arguments?.getString(BONUS_REFERRER, "0") ?: "0"

        // Grouping follows the default locale, e.g. "12000" is shown as "+12,000" where the comma
        // is the separator.
        textUpgradeBonus?.text = "+${NumberFormat.getNumberInstance().format(bonusUpgrade.toInt())}"
        bonus?.text = "饗樂點數 ${NumberFormat.getNumberInstance().format(bonusUpgrade.toInt())} 點"
        sharebonus?.text = "推薦好友再贈 ${NumberFormat.getNumberInstance().format(bonusReferrer.toInt())} 點"
    }

    override fun initEvent() {

    }

    override fun onClick(view: View?) {

        // Taps are ignored whenever checkClickAtSameTime() returns true.
        if (checkClickAtSameTime()) {
            return
        }

        when (view?.id) {
            R.id.btn_start_use -> {
                // The cast throws ClassCastException if the host is not MainActivity.
                // setFirstFragment runs before performClick, so the member tab already holds
                // memberFragment when it is selected.
                val mainActivity = activity as MainActivity
                (mainActivity.mainFragmentPagerAdapter.getItem(0) as MemberInfoFragment)
                    .setFirstFragment(memberFragment)
                mainActivity.llMemberInfo.performClick()
            }
            R.id.btn_start_recommend -> {
                val shareTitle = getString(R.string.share_title)
                // share_friend_text takes the share path and then the referral code, in that
                // order. The !! operators throw if app or userInfo is null.
                val shareText = String.format(
                    getString(R.string.share_friend_text),
                    StaticData.sharePath,
                    app!!.loginManager.userInfo!!.referralCode
                )
                val shareChoserTitle = getString(R.string.share_choser_title)

                shareTo(shareTitle, shareText, shareChoserTitle)
            }
        }

    }

    /**
     * Wrapping ACTION_SEND in a chooser makes the user pick the target app on every share.
     */
    private fun shareTo(subject: String, body: String, chooserTitle: String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(sharingIntent, chooserTitle))
    }

    private fun setGoToMemberTextView() {
        val spannableString =
            SpannableString(getString(R.string.recommend_check_member))
        // Only characters at indices 3 to 6 are clickable, since end index 7 is exclusive. A
        // resource string shorter than 7 characters makes setSpan throw IndexOutOfBoundsException.
        spannableString.setSpan(
            object : ClickableSpan() {

                // Runs the same navigation as btn_start_use, including the same repeat-tap guard.
                override fun onClick(widget: View) {

                    if (checkClickAtSameTime()) {
                        return
                    }
                    var mainActivity = activity as MainActivity
                    (mainActivity.mainFragmentPagerAdapter.getItem(0) as MemberInfoFragment)
                        .setFirstFragment(memberFragment)
                    mainActivity.llMemberInfo.performClick()
                }
            },
            3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        textGoToMember?.text = spannableString
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpan.
        textGoToMember?.setMovementMethod(LinkMovementMethod.getInstance())
        textGoToMember?.setHighlightColor(Color.TRANSPARENT) // erase default spanOnClick highlight

    }

}
