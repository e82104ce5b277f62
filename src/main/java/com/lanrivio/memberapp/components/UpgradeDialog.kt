/*
 * Non-cancelable dialog with two routes into MainActivity's member-info tab: the level description
 * page, or the upgrade page passed in through setContext. Each button must first pass a shared
 * one-second double-click guard, and it dismisses the dialog before navigating.
 */
package com.lanrivio.memberapp.components

import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberUpgradeFragment
import com.lanrivio.memberapp.features.setting.LevelDescriptionFragment

class UpgradeDialog : BaseDialog() {
    override val layoutRes: Int = R.layout.dlg_upgrade

    private var mDialog: Dialog? = null
    private var lastClickTime: Long = 0

    public lateinit var fragment: Fragment
    public lateinit var pFragment: Fragment
    val ivClose: ImageButton by bindView(R.id.ivClose)
    val upgrade: Button by bindView(R.id.upgrade)
    val check_level: Button by bindView(R.id.check_level)

    override fun initView() {
        isCancelable = false
    }

    /**
     * Returns true when under 1000 ms have passed since the last accepted click. The timestamp
     * moves only on accepted clicks, so taps at 0, 600 and 1100 ms accept the first and third.
     */
    private fun checkDoubleClick() : Boolean{
        if(SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return true
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return false
    }

    override fun initEvent() {

        check_level.setOnClickListener {

            if(checkDoubleClick()){
                return@setOnClickListener
            }

            dismiss()
            val mainParent = activity as MainActivity
            // Selects the member-info tab, then pushes the level page onto pager item 0. Both
            // casts throw if the host activity or that page is another type.
            mainParent.llMemberInfo.performClick()
            val memberInfoFragment = mainParent.mainFragmentPagerAdapter
                    .getItem(0) as MemberInfoFragment
            memberInfoFragment.add(LevelDescriptionFragment())
        }

        ivClose.setOnClickListener {
            if(checkDoubleClick()){
                return@setOnClickListener
            }
            dismiss()
        }

        upgrade.setOnClickListener {

            if(checkDoubleClick()){
                return@setOnClickListener
            }

            dismiss()
            val mainParent = activity as MainActivity
            mainParent.llMemberInfo.performClick()
            val memberInfoFragment = mainParent.mainFragmentPagerAdapter
                    .getItem(0) as MemberInfoFragment

            // fragment must already hold a MemberUpgradeFragment from setContext, or the lateinit
            // read or the cast throws.
            memberInfoFragment.add(this.fragment as MemberUpgradeFragment)
        }
    }


    /**
     * Returns the dialog for chaining, and it must run before upgrade is tapped.
     */
    fun setContext(ctx: Context, parentFragment: Fragment, fragment: Fragment): BaseDialog {
        super.setContext(ctx)
        this.pFragment = parentFragment
        this.fragment = fragment
        return this
    }
}
