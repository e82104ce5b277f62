/*
 * Hosts notification screens as child fragments inside the member-info layout. initView first sets
 * container R.id.fg, then loads NotificationListFragment as the first child.
 */
package com.lanrivio.memberapp.features.notification

import android.view.View
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.R

class NotificationFragment: BaseFragment(R.layout.fragment_member_info) {
    override fun initView(view: View) {
        setChildFragmentId = R.id.fg
        setFirstFragment(NotificationListFragment::class)
    }

    override fun initEvent() {
    }

    override fun onClick(view: View?) {
    }
}
