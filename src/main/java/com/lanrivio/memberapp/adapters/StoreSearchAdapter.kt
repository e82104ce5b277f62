/*
 * Supplies a fixed set of four store-list pages to a view pager and keeps them fed with one shared
 * store list. The list lives in the companion object, so assigning it from any instance publishes
 * it to every instance subscribed in init. Each instance then pushes it into its pages and
 * refreshes their list adapters.
 */
package com.lanrivio.memberapp.adapters

import android.app.Activity
import android.location.Location
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.lanrivio.memberapp.api.StoreList
import com.lanrivio.memberapp.data.DataObserver
import com.lanrivio.memberapp.data.DataSubject
import com.lanrivio.memberapp.features.index.AllStoreFragment
import com.lanrivio.memberapp.features.index.FavoriteStoreFragment
import com.lanrivio.memberapp.features.index.NearbyFragment
import com.lanrivio.memberapp.features.index.SearchFragment
import com.lanrivio.memberapp.features.index.StoreSearchBaseFragment
import java.lang.ref.WeakReference

class StoreSearchAdapter(fm: FragmentManager, val isOrder:Boolean): FragmentPagerAdapter(fm) {


    val nearbyFragment: NearbyFragment by lazy { NearbyFragment().also { it.storeSearchAdapter = this@StoreSearchAdapter } }
    val allStoreFragment: AllStoreFragment by lazy { AllStoreFragment().also { it.storeSearchAdapter = this@StoreSearchAdapter } }
    val searchFragment: SearchFragment by lazy { SearchFragment().also { it.storeSearchAdapter = this@StoreSearchAdapter } }
    val favoriteStoreFragment: FavoriteStoreFragment by lazy { FavoriteStoreFragment().also { it.storeSearchAdapter = this@StoreSearchAdapter } }

    private var emptyHeight: Int = 0

    /**
     * Pager order: 0 favorites, 1 nearby, 2 all stores, 3 search; getItem returns these same
     * lazily made instances.
     */
    private val fragments: List<StoreSearchBaseFragment> by lazy { listOf(
        favoriteStoreFragment,
        nearbyFragment,
        allStoreFragment,
        searchFragment
    ) }

    var onStoreSelectedListener: ((StoreList.Data) -> Unit)? = null

    /**
     * Held weakly, so updateStoreData does nothing before setStoreData runs or once the activity
     * is collected.
     */
    private var activity = WeakReference<Activity?>(null)

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    fun setStoreData(data: List<StoreList.Data>, emptyHeight: Int, activity: Activity) {
        Companion.data = data
        this.emptyHeight = emptyHeight
        this.activity = WeakReference(activity)

        // The assignment above publishes before emptyHeight and activity are stored, so this call
        // pushes the data with the new values.
        updateStoreData()
    }

    fun updateStoreData() {
        activity.get()
            ?.let { activity ->
                fragments.forEach { it.setStoreData(data, emptyHeight, activity) }
            }
    }

    fun setLocation(location: Location?) {
        fragments.forEach { it.setLocation(location) }
    }

    fun updateData() {
        fragments.forEach { it.adapter?.updateData() }
    }

    companion object {
        private val storeDataSubject = DataSubject<List<StoreList.Data>>()

        var data: List<StoreList.Data> = listOf()
            set(value) {
                // Each non-empty memo is wrapped in place, e.g. "abc" becomes "(abc)"; null or
                // empty memos stay as they are.
                field = value.onEachIndexed { index, data ->
                    data.memo?.apply {
                        if (length > 0) {
                            data.memo = "($this)"
                        }
                    }
                }

                storeDataSubject.publish(field)
            }
    }

    private val dataObserver = object: DataObserver<List<StoreList.Data>> {
        override fun onUpdate(data: List<StoreList.Data>) {
            updateStoreData()
            updateData()
        }
    }

    /**
     * Runs after dataObserver is set, since properties and init blocks initialize in declaration
     * order; unsubscribe removes the observer.
     */
    init {
        storeDataSubject.subscribe(dataObserver)
    }

    interface OnFavoriteClickListener {
        fun onLike(position: Int, storeData: StoreList.Data)
        fun onDislike(position: Int, storeData: StoreList.Data)
    }

    fun unsubscribe() {
        storeDataSubject.unsubscribe(dataObserver)
    }

    var onFavoriteClickListener: OnFavoriteClickListener? = null
}
