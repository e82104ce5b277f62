/*
 * Shows a store search screen with four tabs (favorite, nearby, all, keyword) whose pages sit in a
 * ViewPager fed by StoreSearchAdapter. The tab row and the pager are kept in step through
 * setSelectedItem and the page-change listener. getStoreApi loads the store list, hands it to the
 * adapter, then chooses a starting tab from the favorites count, the location permission and
 * whether a location is known. Location comes from fused-location updates kept in myLastLocation,
 * with the LocationManager's last known GPS or network fix as a fallback, and is passed to the
 * adapter on each tab switch. Favorite toggles from the adapter go through callOnFavoriteApi,
 * which edits the shared StoreSearchAdapter.data and asks the adapter to refresh.
 */
package com.lanrivio.memberapp.features.index

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.StoreSearchAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.StoreList
import com.lanrivio.memberapp.api.Updfavoritestores
import com.lanrivio.memberapp.data.PermissionManager

class StoreSearchFragment : HeaderBaseFragment(R.layout.fragment_store_search) {
    companion object {
        /**
         * Argument key; when true, initView loads the stores at once, shows the back button,
         * retitles the screen and starts location updates after a delay.
         */
        const val BUNDLE_KEY_IS_ORDER = "bundle_key_is_order"
    }

    override val initTitleName = "門市查詢"

    override val initShowBack = false

    private val itemFavoriteStore: TextView? by bindView(R.id.itemFavoriteStore)
    private val itemNearby: TextView? by bindView(R.id.itemNearby)
    private val itemAllStore: TextView? by bindView(R.id.itemAllStore)
    private val itemKeyWord: TextView? by bindView(R.id.itemKeyWord)

    /**
     * 取得所有的 TextView 元素，以供使用它們之處。
     */
    private val items: List<TextView?> by lazy {
        // The order here matches the pager page indexes 0 to 3 used by onPageSelected and by
        // indexOfFirst in setSelectedItem, so reordering it would pair tabs with the wrong pages.
        mutableListOf(itemFavoriteStore, itemNearby, itemAllStore, itemKeyWord)
    }

    private val locationManager: LocationManager by lazy {
        requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private val errView: View? by bindView(R.id.internet_error_layout)
    private val imgReload: ImageView? by bindView(R.id.img_reload)
    private val textReload: TextView? by bindView(R.id.text_reload_description)
    private val vp: ViewPager? by bindView(R.id.vp, false)
    /**
     * With no arguments bundle, the fragment runs in the normal mode.
     */
    private val isOrder: Boolean by lazy {
        if (arguments == null) false else requireArguments().getBoolean(BUNDLE_KEY_IS_ORDER)
    }
    private val adapter: StoreSearchAdapter by lazy {
        StoreSearchAdapter(childFragmentManager, isOrder)
    }
    private var myLastLocation: Location? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * One request object is reused for every requestLocationUpdates call.
     */
    private val locationRequest = LocationRequest()
    /**
     * Each fix replaces myLastLocation, which the location getter prefers over any last known
     * value, and the fix is forwarded to the adapter at once.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {

            locationResult ?: return
            myLastLocation = locationResult.lastLocation
            myLastLocation?.let {
                adapter.setLocation(it)
            }
        }
    }

    /**
     * On true the store list is fetched with shouldRefresh, so the cache check in getStoreApi
     * cannot skip it; otherwise the adapter rebuilds from the data it already holds.
     */
    private val onLoginUpdateListener: (Boolean) -> Unit = {
        if (it) {
            getStoreApi(true)
        } else adapter.updateStoreData()
    }

    /**
     * 此值初始時是 True，當第一次點擊附近分店時，會自動帶入到更多分店。
     */
    var isFirst = true

    /**
     * "A" and "D" are the status codes callOnFavoriteApi sends; position is not used.
     */
    private val onFavoriteClickListener = object : StoreSearchAdapter.OnFavoriteClickListener {

        override fun onLike(position: Int, storeData: StoreList.Data) {
            callOnFavoriteApi("A", storeData.code)
        }

        override fun onDislike(position: Int, storeData: StoreList.Data) {
            callOnFavoriteApi("D", storeData.code)
        }
    }

    override fun initView(view: View) {
        super.initView(view)

        // These only read the properties, which runs their delegates; no value is used.
        errView
        imgReload
        textReload

        // At 29% each, the four tabs need 116% of the display width, which is why scrollTo centres
        // the chosen tab in the horizontal scroll view.
        itemNearby?.let { resizeByDisplayPercent(it, percentWidth = 29f, percentGap = 5f) }
        itemAllStore?.let { resizeByDisplayPercent(it, percentWidth = 29f, percentGap = 5f) }
        itemKeyWord?.let { resizeByDisplayPercent(it, percentWidth = 29f, percentGap = 5f) }
        itemFavoriteStore?.let { resizeByDisplayPercent(it, percentWidth = 29f, percentGap = 5f) }

        // A limit of 3 keeps all four pages alive, so switching tabs does not recreate the page
        // fragments.
        vp?.offscreenPageLimit = 3
        vp?.adapter = adapter
        // Outside order mode nothing is loaded here; the list is loaded on another path, such as a
        // reload click or a login update.
        if (isOrder) {
            getStoreApi(true)
            isShowBack = true
            setTitleName = "取餐門市"

            //延遲 500 毫秒後開始定位更新，已離開此頁則不再開始。
            Handler().postDelayed({ if (isAdded) startLocationUpdate() }, 500)
        }
        adapter.onFavoriteClickListener = onFavoriteClickListener
    }

    override fun initEvent() {
        // setLocationUpdate and onDetach depend on this being set; onDetach checks isInitialized
        // before using it.
        fusedLocationClient =
            LocationServices.getFusedLocationProviderClient(requireActivity())

        vp?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Swiping mirrors the page into the tab row; setSelectedItem returns early for an
            // already selected tab, which stops the loop its own setCurrentItem call would start.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> setSelectedItem(itemFavoriteStore?.id)
                    1 -> setSelectedItem(itemNearby?.id)
                    2 -> setSelectedItem(itemAllStore?.id)
                    3 -> setSelectedItem(itemKeyWord?.id)
                }
            }
        })

        // Paired with the removal in onDetach, so the login manager stops calling into this
        // fragment after it detaches.
        app.loginManager.addOnLoginUpdateListener(onLoginUpdateListener)
    }

    override fun onDetach() {
        app.loginManager.removeOnLoginUpdateListener(onLoginUpdateListener)
        // Ends the updates that onStop leaves running outside order mode (the store tab's and
        // those the permission answer started).
        if (::fusedLocationClient.isInitialized) endLocationUpdate()
        super.onDetach()
    }

    override fun onClick(v: View?) {
        // Returns early and drops the click whenever checkClickAtSameTime reports true.
        if (checkClickAtSameTime()) return
        v?.let {
            // Only the four tab views change the selection. The reload views call getStoreApi
            // without refresh, so cached data can skip the request.
            if (items.any { item -> item?.id == v.id }) {
                setSelectedItem(it.id)
            }

            when (it.id) {
                imgReload?.id, textReload?.id -> {
                    getStoreApi()
                }
            }
        }
        super.onClick(v)
    }

    /**
     * 若切換元素，則將元素置於父層 Scrollview 中央。
     *
     * @param view 若傳入 null 則不做捲動。
     */
    private fun scrollTo(view: View?) {
        view ?: return
        // Example: tab left 400, tab width 200, scroll view width 1000 gives 400 - 500 + 100 = 0,
        // which puts the tab's centre at the scroll view's centre.
        val scrollOffset =
            view.left - requireView().findViewById<HorizontalScrollView>(R.id.gTop).width / 2 + view.width / 2
        requireView().findViewById<HorizontalScrollView>(R.id.gTop).smoothScrollTo(scrollOffset, 0)
    }

    /**
     * 將該 TextView 的元素，明顯的表達該元素已被選取。
     */
    private fun setSelectedItem(textViewId: Int?) {
        // first throws when no tab has this id, so callers must pass one of the four tab ids.
        val target = items.first { it?.id == textViewId }
        // Selecting the tab that is already selected does nothing.
        if (target?.isSelected == true) return
        items.forEach { item ->
            item?.isSelected = item?.id == textViewId
        }

        // A tab's index in items equals its pager page.
        val tarPosition = items.indexOfFirst { it?.id == textViewId }

        when (textViewId) {
            itemFavoriteStore?.id -> {
                scrollTo(itemFavoriteStore)
                vp?.setCurrentItem(tarPosition)
                adapter.setLocation(location)
            }

            itemNearby?.id -> {
                scrollTo(itemNearby)
                vp?.setCurrentItem(tarPosition)
                // Without permission, checkPermission clears the nearby list and shows a dialog;
                // the pager has already moved to the nearby page, but no location is passed.
                if (!checkPermission()) return
                adapter.setLocation(location)

                // Only on the first nearby selection, an empty nearby list sends the user to all
                // stores through a click, which re-enters onClick and setSelectedItem.
                if (isFirst) {

                    //如果進去附近分店，定位不存在的關係，自動帶入全部門市。
                    if (adapter.nearbyFragment.adapter?.data?.isEmpty() == true) {
                        itemAllStore?.callOnClick()
                    }
                    // Later nearby selections keep an empty list as it is.
                    isFirst = false
                }
            }

            itemAllStore?.id -> {
                scrollTo(itemAllStore)
                vp?.setCurrentItem(tarPosition)
                adapter.setLocation(location)
            }

            itemKeyWord?.id -> {
                scrollTo(itemKeyWord)
                vp?.setCurrentItem(tarPosition)
                adapter.setLocation(location)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PermissionManager.REQUEST_PERMISSION_CODE -> {
                // Requests updates only if the user granted the permission.
                startLocationUpdate()
                // In order mode, a non-empty favorites list wins over any location-based choice.
                if (adapter.isOrder) {
                    val size = adapter.favoriteStoreFragment.adapter?.data?.size ?: 0
                    if (size > 0) {
                        itemFavoriteStore?.callOnClick()
                        return
                    }
                }

                // 再次確認定位權限與定位是否可用。
                if (!app.permissionManager
                        .checkSelf(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) ||
                    location == null
                ) {
                    itemAllStore?.callOnClick()

                } else {
                    itemNearby?.callOnClick()
                }
            }
        }
    }

    /**
     * 取得定位。
     */
    val location: Location?
        @SuppressLint("MissingPermission")
        get() {
            // Sources in order: the fused fix in myLastLocation, then the last known GPS fix
            // (network when GPS has none), then network alone when GPS is off. The result is null
            // if the permission is missing or every source is empty.
            val permissionChecked = app
                .permissionManager
                .checkSelf(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            return if (permissionChecked) {
                when {
                    myLastLocation != null -> {
                        myLastLocation
                    }

                    locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> {
                        locationManager.let {
                            it.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: if (it.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                it.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                            } else null
                        }
                    }

                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> {
                        locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    }

                    else -> {
                        null
                    }
                }

            } else {
                null
            }
        }

    /**
     * 取得該門市的資料，進而配置每個 TabItem 的項目。
     */
    fun getStoreApi(shouldRefresh: Boolean = false) {
        errView?.visibility = View.GONE
        // The error view is hidden first either way. The request is skipped when the shared data
        // and the all-store page already hold items, unless shouldRefresh is true.
        if (!shouldRefresh && StoreSearchAdapter.data.isNotEmpty() &&
            (adapter.allStoreFragment.adapter?.getItemCount() ?: 0) > 0
        ) return

        ApiCaller(StoreList())
            .dispatch(object : ApiCaller.Callback<StoreList.Response> {
                override fun isSuccessful(response: StoreList.Response) {
                    (activity ?: return).let { activity ->
                        adapter.setStoreData(
                            response.data ?: emptyList(),
                            getActivityBottomNavGapHeight(),
                            requireActivity()
                        )

                        // Only one permission is passed, and only the first entry of the result is
                        // read below.
                        val uncheckedPermissions =
                            app.permissionManager
                                .pack(
                                    this@StoreSearchFragment,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                )

                        //開啟時，如果會員內有我的最愛門市，一律幫他選好我的最愛門市。
                        if (adapter.isOrder) {
                            val size =
                                adapter.favoriteStoreFragment.adapter?.data?.size
                                    ?: 0
                            if (size > 0) {
                                itemFavoriteStore?.callOnClick()
                                return
                            }
                        }

                        // Granted with a known location selects nearby; otherwise all stores is
                        // chosen only when willRequest is false. When it is true no tab is chosen
                        // here, and onRequestPermissionsResult chooses one when a
                        // REQUEST_PERMISSION_CODE result arrives.
                        if (uncheckedPermissions[0].isGranted && location != null) {

                            itemNearby?.callOnClick()

                        } else if (!uncheckedPermissions[0].willRequest) {

                            itemAllStore?.callOnClick()
                        }
                    }
                }

                // All three failure callbacks show the same reload layout, whose views call
                // getStoreApi again through onClick.
                override fun isNull() {
                    errView?.visibility = View.VISIBLE
                }

                override fun isNetworkError() {
                    errView?.visibility = View.VISIBLE
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    errView?.visibility = View.VISIBLE
                }
            })
            .work(requireContext(), mainActivity)
    }

    /**
     * 檢查定位權限。
     */
    private fun checkPermission(): Boolean {
        val permissionChecked = app
            .permissionManager
            .checkSelf(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
        if (!permissionChecked) {
            adapter.nearbyFragment.adapter?.clearAll()
            showDialog(
                "定位權限已關閉",
                "請至 設定 > 應用程式資訊 >  開啟位置權限",

                object : BaseFragment.DialogButtonControl {
                    // The positive button gets no custom title. Both buttons end on the all-stores
                    // tab, and the negative one first opens the app's system settings page.
                    override val showPositiveButton = true
                    override val positiveTitle: String? = null
                    override val showNegativeButton = true
                    override val negativeTitle = "開啟權限"

                    override fun positiveClick(dialog: AlertDialog) {
                        setSelectedItem(R.id.itemAllStore)
                    }

                    override fun negativeClick(dialog: AlertDialog) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The tab switch after startActivity runs at once, not after the user
                        // comes back from settings.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        val uri = Uri.fromParts("package", requireActivity().packageName, null)
                        intent.data = uri
                        startActivity(intent)

                        setSelectedItem(R.id.itemAllStore)
                    }
                })
            return false
        }

        return true
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop, in both modes.
        adapter.unsubscribe()
        // Only order mode stops updates here; in the other mode they run until onDetach.
        if (isOrder) {
            endLocationUpdate()
        }
    }

    /**
     * With a null looper, fix callbacks are delivered on the calling thread's looper. Calling this
     * before initEvent throws, because fusedLocationClient is lateinit.
     */
    fun setLocationUpdate(request: Boolean) {
        if (request) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                null
            )

        } else {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }

    /**
     * The listener is stored on the adapter and replaces any earlier one.
     */
    fun setOnStoreSelectedListener(onStoreSelectedListener: (StoreList.Data) -> Unit) {
        adapter.onStoreSelectedListener = onStoreSelectedListener
    }

    fun startLocationUpdate() {
        // A failed permission check turns a start into a removal, so updates are never requested
        // without fine location.
        setLocationUpdate(
            request = app.permissionManager
                .checkSelf(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }

    fun endLocationUpdate() {
        setLocationUpdate(false)
    }

    /**
     * @param status A = add ，D = delete
     * @param storeCode 門市代碼
     */
    private fun callOnFavoriteApi(status: String, storeCode: String) {

        ApiCaller(Updfavoritestores()).setRequest(
            Updfavoritestores.Request(
                status = status,
                code = storeCode
            )
        ).dispatch(object : ApiCaller.Callback<Updfavoritestores.Response> {
            override fun isSuccessful(response: Updfavoritestores.Response) {
                // data is shared through StoreSearchAdapter itself; with duplicate codes, only the
                // last match is changed.
                StoreSearchAdapter.data.lastOrNull { it.code == storeCode }
                    ?.also {
                        it.like = status == "A"
                        if (it.like) {
                            // Example: if the smallest likeSeq is 3, the newly liked store gets 2,
                            // one below every store's value. Unliking leaves likeSeq unchanged.
                            StoreSearchAdapter.data.minByOrNull { store -> store.likeSeq }
                                ?.let { minStore -> it.likeSeq = minStore.likeSeq - 1 }
                        }
                    }

                // Runs only after a successful update.
                adapter.updateData()
            }

            // Failures leave the shared data unchanged and trigger no refresh.
            override fun isNull() = Unit
            override fun isFail(response: BaseApi.ApiResponse) = Unit
            override fun isNetworkError() = Unit
        }).work(requireContext(), mainActivity)
    }
}
