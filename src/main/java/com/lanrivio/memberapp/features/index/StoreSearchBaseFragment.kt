/*
 * Base for fragments that list stores in a vertical RecyclerView found by recyclerViewId.
 * setStoreData builds a new StoreSearchRecyclerAdapter, attaches it and calls showAll; setLocation
 * only forwards to that adapter, so it does nothing before setStoreData.
 */
package com.lanrivio.memberapp.features.index

import android.app.Activity
import android.location.Location
import android.view.View

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.adapters.StoreSearchAdapter
import com.lanrivio.memberapp.adapters.StoreSearchRecyclerAdapter
import com.lanrivio.memberapp.api.StoreList

abstract class StoreSearchBaseFragment(@LayoutRes layout: Int, @IdRes val recyclerViewId: Int) : BaseFragment(layout) {
    var storeSearchAdapter: StoreSearchAdapter? = null

    var  adapter : StoreSearchRecyclerAdapter? = null
        private set
    /**
     * Resolved on first access and cached by lazy, even when null; if view is still null then, it
     * stays null.
     */
    protected val recyclerView : RecyclerView? by lazy{
        view?.findViewById<RecyclerView>(recyclerViewId)?.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }
    }

    open fun setLocation(location: Location? = null) {
        adapter?.location = location
    }


    open fun setStoreData(data : List<StoreList.Data>,
                          emptyHeight : Int,
                          activity: Activity){

        // Each call replaces the adapter, so storeSearchAdapter must be set beforehand to be
        // passed in.
        adapter = StoreSearchRecyclerAdapter(
            data,
            emptyHeight,
            activity,
            storeSearchAdapter)

        recyclerView?.adapter = adapter
        adapter?.showAll()
    }

    override fun initView(view: View) {
    }
}
