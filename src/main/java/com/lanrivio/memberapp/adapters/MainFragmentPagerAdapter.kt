/*
 * Supplies the main screen's pager with seven pages held in a list built when the adapter is
 * created. getItem returns the stored fragment for a position, first rebuilding it if it is
 * detached. destroyItem removes the page's fragment in its own committed transaction without
 * calling the superclass. getCount follows the list size, so pages change only by editing the
 * list.
 */
package com.lanrivio.memberapp.adapters

import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentTransaction

import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.features.index.IndexFragment
import com.lanrivio.memberapp.features.index.StoreSearchFragment
import com.lanrivio.memberapp.features.main.CallUsFragment
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.menu.MenuFragment
import com.lanrivio.memberapp.features.notification.NotificationFragment
import com.lanrivio.memberapp.features.order.OrderFragment

class MainFragmentPagerAdapter(private val fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * List order sets the page positions: 0 is member info, 4 is notifications, 5 the menu and 6
     * call us.
     */
    private val fragments = mutableListOf<BaseFragment>(
        MemberInfoFragment(),
        OrderFragment(),
        IndexFragment(),
        StoreSearchFragment(),
        NotificationFragment(),
        MenuFragment(),
        CallUsFragment())

    override fun getItem(position: Int): Fragment {
        // A detached fragment is replaced by a fresh instance of the same class
        if (fragments[position].isDetached)
            // Reflection needs a public no-argument constructor on each page class; the new
            // instance overwrites the list slot, so later calls return it.
            fragments[position] = fragments[position].javaClass.newInstance()
        return fragments[position]
    }

    override fun getCount() = fragments.size

    /**
     * The fragment is removed from fm and committed immediately rather than left attached.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val transaction: FragmentTransaction = fm.beginTransaction()
        transaction.remove(`object` as Fragment)
        transaction.commit()
    }
}
