/*
 * Shows the store list filtered to favorites for logged-in members. For a logged-out user it
 * instead shows the error layout carrying a login prompt. Tapping that text opens the member
 * screen through MainActivity.
 */
package com.lanrivio.memberapp.features.index

import android.app.Activity
import android.location.Location
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.TextView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.StoreList
import com.lanrivio.memberapp.features.main.MainActivity

class FavoriteStoreFragment : StoreSearchBaseFragment(R.layout.fragment_near_by, R.id.rvStore) {
    private val errorLayout: View? by bindView(R.id.internet_error_layout, false)
    private val tvReload: TextView? by bindView(R.id.text_reload_description)
    private val ivReload: ImageView? by bindView(R.id.img_reload, false)

    override fun initView(view: View) {
        super.initView(view)
        ivReload?.visibility = GONE
    }

    override fun initEvent() {
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.text_reload_description) {
            MainActivity.of(this)?.goToMember()
        }
    }

    override fun setStoreData(data: List<StoreList.Data>, emptyHeight: Int, activity: Activity) {
        super.setStoreData(data, emptyHeight, activity)
        // The default error text is reset on each load, so the login prompt below only stays while
        // logged out.
        tvReload?.text = getString(R.string.internet_error)
        if (app.loginManager.isLogin) {
            errorLayout?.visibility = GONE
            adapter?.updateByFavorite()
        } else {
            errorLayout?.visibility = VISIBLE
            tvReload?.text = "登入會員以開啟常用分店功能"
        }
    }

    override fun setLocation(location: Location?) {
        super.setLocation(location)
        // The favorites filter is reapplied on each location change whatever the login state.
        adapter?.updateByFavorite()
    }
}
