/*
 * Hosts one child fragment in R.id.fg. It shows the teaching guide until isTeachingPageShow is
 * set, then the order guide until isOrderPageShow is set, and after that the ad page.
 */
package com.lanrivio.memberapp.features.index

import android.view.View
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.R

class IndexFragment : BaseFragment(R.layout.fragment_member_info) {
    override fun initEvent() {
    }

    override fun initView(view: View) {
        // The container id must be set before setFirstFragment places the child.
        setChildFragmentId = R.id.fg
        if (app.loginManager.isTeachingPageShow.not()) {
            setFirstFragment(TeachingFragment::class)
        } else if (app.loginManager.isOrderPageShow.not()) {
            setFirstFragment(OrderTeachingFragment::class)
        } else {
            setFirstFragment(AdFragment::class)
        }
    }

    override fun onClick(view: View?) {
    }
}
