/*
 * Hosts the member pages in the child container R.id.fg, starting with MemberFragment when logged
 * in and with the login page otherwise. Child pages open on top of it through add.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.view.View

import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.R
import kotlin.reflect.KClass

class MemberInfoFragment : BaseFragment(R.layout.fragment_member_info) {

    override fun initView(view: View) {
        setChildFragmentId = R.id.fg
        if (app.loginManager.isLogin) {
            setFirstFragment(MemberFragment::class)
        } else {
            setFirstFragment(MemberLoginFragment::class)
        }
    }

    override fun initEvent() {
    }

    override fun onClick(view: View?) {

    }

    /**
     * The page shown first (e.g. the login screen after logout); setting it shows it at once.
     */
    var firstFragment: KClass<out BaseFragment> = MemberLoginFragment::class
        @JvmName("assignFirstFragment") set(value) {
            field = value
            // Creates the page reflectively through its no-argument constructor, so a page class
            // without one throws here.
            setFirstFragment(value.java.newInstance())
        }

    fun goToMemberUpgrade() {
        add(MemberUpgradeFragment())
    }
}
