/*
 * Store list that always shows the nearby filter. After the base class handles them, new store
 * data and new locations both re-run updateByNearby.
 */
package com.lanrivio.memberapp.features.index

import android.app.Activity
import android.location.Location
import android.view.View
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.StoreList

class NearbyFragment : StoreSearchBaseFragment(R.layout.fragment_near_by, R.id.rvStore) {

    override fun initView(view: View) {
        super.initView(view)
    }

    override fun initEvent() {

    }

    override fun onClick(v: View?) {

    }

    override fun setStoreData(data: List<StoreList.Data>, emptyHeight: Int, activity: Activity) {
        super.setStoreData(data, emptyHeight, activity)
        adapter?.updateByNearby()
    }

    override fun setLocation(location: Location?) {
        super.setLocation(location)
        adapter?.updateByNearby()
    }
}
