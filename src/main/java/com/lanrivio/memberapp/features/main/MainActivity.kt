/*
 * Hosts the app's seven-page ViewPager and its bottom navigation bar, and turns tab taps,
 * push-notification intents and calls from child fragments into page switches. Tab taps pass
 * through onClick, which debounces them and may intercept them for registration, upgrade or
 * unsent-order confirmation dialogs, before setSelectItem picks the page and refreshes it. The
 * goTo* helpers retry after 500 ms until the target page's backToFirst succeeds, and they consume
 * pending state such as memberAction and showNotificationDetailId. A request counter shared by the
 * show/dismiss methods keeps one loading dialog on screen while any request is open. A
 * connectivity receiver is registered in onResume and unregistered in onPause.
 */
package com.lanrivio.memberapp.features.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.firebase.messaging.FirebaseMessaging
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MainFragmentPagerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.FCMToken
import com.lanrivio.memberapp.api.MemberReload
import com.lanrivio.memberapp.api.UserCount
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.LoadingDialog
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.common.NetworkErrActivity
import com.lanrivio.memberapp.features.common.NetworkErrActivity2
import com.lanrivio.memberapp.features.index.AdFragment
import com.lanrivio.memberapp.features.index.IndexFragment
import com.lanrivio.memberapp.features.index.StoreSearchFragment
import com.lanrivio.memberapp.features.memberinfo.MemberFragment
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberLoginFragment
import com.lanrivio.memberapp.features.memberinfo.MemberRegInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberRegPhoneVerifyFragment
import com.lanrivio.memberapp.features.memberinfo.MemberUpgradeFragment
import com.lanrivio.memberapp.features.menu.MenuFragment
import com.lanrivio.memberapp.features.notification.NotificationFragment
import com.lanrivio.memberapp.features.notification.NotificationListFragment
import com.lanrivio.memberapp.features.order.OrderFragment
import com.lanrivio.memberapp.features.order.OrderSettingFragment
import com.lanrivio.memberapp.service.MyFCMService
import com.lanrivio.memberapp.util.NetworkUtil
import com.lanrivio.memberapp.util.ReviewUtil

class MainActivity : BaseActivity(R.layout.activity_main) {
    
    companion object {
        private const val READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 101

        var isRequestedReadExternalStoragePermission = false

        /**
         * Returns null when the fragment is detached or hosted by a different activity, so callers
         * can use safe calls.
         */
        fun of(fragment: Fragment): MainActivity? {
            return fragment.activity as? MainActivity
        }
    }

    val vpMain by bindView<ViewPager>(R.id.vpMain)
    val llMemberInfo by bindView<LinearLayout>(R.id.llMemberInfo)
    val llMenu by bindView<LinearLayout>(R.id.llMenu)
    val llLanrivioIndex by bindView<LinearLayout>(R.id.llLanrivioIndex)
    val llNotification by bindView<LinearLayout>(R.id.llNotification)
    val llCallUs by bindView<LinearLayout>(R.id.llCallUs)
    val llBottomNav by bindView<LinearLayout>(R.id.llBottomNav, false)
    val newNotification by bindView<ImageView>(R.id.ivPoint)
    val llOrder by bindView<ConstraintLayout>(R.id.llOrder)
    val llStoreSearch by bindView<LinearLayout>(R.id.llStoreSearch)
    /**
     * Pending push action, set by checkExtra and consumed (then cleared) by userInfo or
     * goToMemberInfo, which pass it to MemberFragment.autoNavigate.
     */
    var memberAction : MyFCMService.Action? = null
    /**
     * True while StoreSearchFragment location updates run; setSelectItem stops them and clears
     * this before switching to any other selection.
     */
    var isStartLocation = false

    val mainFragmentPagerAdapter by lazy { MainFragmentPagerAdapter(supportFragmentManager) }
    /**
     * The list order matters in setSelectItem, whose early return happens while handling the first
     * item.
     */
    val bottomNavItem by lazy { listOf<View>(llMemberInfo, llOrder, llMenu, llLanrivioIndex, llStoreSearch, llNotification,llCallUs) }
    /**
     * Reuses the dialog already added under the "MainActivity.Loading" tag if it is not detached;
     * otherwise builds a new, not-yet-shown instance on each read.
     */
    val loadingDialog: LoadingDialog
        get() = supportFragmentManager.findFragmentByTag("MainActivity.Loading")?.let { it as? LoadingDialog }
                    ?.takeIf { it.isDetached == false }
                        ?: LoadingDialog()

    /**
     * Extra height of the bar beyond one tab item, for example 72 − 56 = 16 px.
     */
    val bottomNavGapHeight: Int
        get() = llBottomNav.height - llMemberInfo.height


    /**
     * Counts open show requests so that overlapping requests share one dialog; the methods below
     * are synchronized, so increments and decrements don't interleave.
     */
    @Volatile
    private var globalLoadingDialogRequest = 0
    @Synchronized
    fun toggleGlobalLoadingDialog(isShow: Boolean) {
        if (isShow == true) {
            showGlobalLoadingDialog()
        } else {
            dismissGlobalLoadingDialog()
        }
    }

    @Synchronized
    fun showGlobalLoadingDialog(): LoadingDialog {
        globalLoadingDialogRequest++
        return loadingDialog
            .apply {
                // Only the first outstanding request shows it: a dialog whose add is still pending
                // is not found by its tag, so a later show would add another under the same tag.
                if (isAdded == false && globalLoadingDialogRequest == 1) {
                    show(supportFragmentManager, "MainActivity.Loading")
                }
            }
    }

    @Synchronized
    fun dismissGlobalLoadingDialog() {
        // Extra dismiss calls are clamped at zero, so after show, dismiss, dismiss the next show
        // still brings the count to 1 and displays the dialog.
        globalLoadingDialogRequest--
        if (globalLoadingDialogRequest < 0) { globalLoadingDialogRequest = 0 }

        // Only the last outstanding request closes it: two shows then one dismiss leave the count
        // at 1 and the dialog visible.
        if (globalLoadingDialogRequest == 0) {
            loadingDialog.dismissAllowingStateLoss()
        }
    }


    override fun initView() {
        // Passing false keeps the current token instead of deleting it first.
        if (app.loginManager.isLogin) {
            registerFirebase(false)
        }
        pushMemberCount()
        vpMain.adapter = mainFragmentPagerAdapter
        // With pages 0 to 6 in use, a limit of 6 keeps every page alive from any position.
        vpMain.offscreenPageLimit = 6
        setSelectItem(llLanrivioIndex)
        setFirstOrderStatus()
    }

    fun setFirstOrderStatus(){
        // Shows the new_text label only while StaticData.isFirstOrder is true.
        if(StaticData.isFirstOrder) findViewById<TextView>(R.id.new_text).visibility = View.VISIBLE
        else findViewById<TextView>(R.id.new_text).visibility = View.GONE
    }
    override fun initEvent() {
        callMemberReload()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            if (it.action == MotionEvent.ACTION_DOWN) {

                // A registered TouchEvent handler replaces the keyboard hiding on each
                // ACTION_DOWN; the event is still dispatched normally afterwards.
                touchEvent?.run {
                    touchEvent?.onTouchEvent(it)
                } ?: run {
                    val view = currentFocus
                    if (isShouldHideInput(view, it)) { hideSoftInput(view?.windowToken) }
                }

            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returns true only when the focused view is an EditText and the touch falls strictly outside
     * its window bounds; for a field at (10, 100) sized 200×50, a touch at y = 160 is outside and
     * returns true.
     */
    fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        if ((v != null) && (v is EditText)) {
            val leftTop = intArrayOf(0, 0)
            //獲取輸入框目前的location在視窗的座標
            v.getLocationInWindow(leftTop)
            val left = leftTop.get(0)
            val top = leftTop.get(1)
            val bottom = top + v.height
            val right = left + v.width
            return !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }

        return false
    }

    fun hideSoftInput(token: IBinder?) {
        token?.let { it ->
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            im.hideSoftInputFromWindow(it, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    private var lastClickTime: Long = 0

    override fun onClick(view: View?) {
        // Taps less than 800 ms after the last accepted one are dropped, e.g. taps at 1000 ms and
        // 1500 ms keep only the first.
        if (SystemClock.elapsedRealtime() - lastClickTime < 800) return
        lastClickTime = SystemClock.elapsedRealtime()
        when (vpMain.currentItem) {
            0 -> {
                // On the member page, leaving the registration info screen, or the phone verify
                // screen with type "0", needs confirmation; a verify screen with another type
                // falls through to normal handling.
                with (mainFragmentPagerAdapter.getItem(0).childFragmentManager.findFragmentById(R.id.fg)) {
                    if (this is MemberRegInfoFragment || this is MemberRegPhoneVerifyFragment) {
                        if (this !is MemberRegPhoneVerifyFragment || type == "0") {
                            when (view?.id) {
                                R.id.llOrder, R.id.llStoreSearch, R.id.llMemberInfo, R.id.llMenu, R.id.llLanrivioIndex, R.id.llNotification, R.id.llCallUs -> outToRegister(
                                    view
                                )
                            }
                            return
                        }
                    }
                }
            }
        }

        // An active upgrade screen on page 0 or 2 swallows every tab tap behind its own
        // confirmation dialog.
        if (vpMain.currentItem == 0 || vpMain.currentItem == 2) {
            with (mainFragmentPagerAdapter.getItem(vpMain.currentItem).childFragmentManager.findFragmentById(R.id.fg)) {
                if (this is MemberUpgradeFragment) {
                    when (view?.id) {
                        R.id.llOrder, R.id.llStoreSearch, R.id.llMemberInfo, R.id.llMenu, R.id.llLanrivioIndex, R.id.llNotification, R.id.llCallUs ->
                            outToRegister(view, "確定要結束升級？")
                    }
                    return
                }
            }
        }

        // On the order page with an order in progress, tapping any other tab asks before
        // discarding the cart.
        if (vpMain.currentItem == 1 && StaticData.isOrderMode && view != null && view.id != R.id.llOrder) {
            showExitOrderDialog() {
                setSelectItem(view)
            }
        } else {
            when (view?.id) {
                R.id.llOrder, R.id.llStoreSearch, R.id.llMemberInfo, R.id.llMenu, R.id.llLanrivioIndex, R.id.llNotification,R.id.llCallUs -> setSelectItem(
                    view
                )

            }
        }
    }

    private fun isNetworkAvailable(): Boolean {
        var connectivityManager: ConnectivityManager? = getSystemService( Context.CONNECTIVITY_SERVICE) as? ConnectivityManager;
        var activeNetworkInfo:NetworkInfo? = connectivityManager?.activeNetworkInfo;
        return activeNetworkInfo?.isConnected ?: false;
    }

    var touchEvent: TouchEvent?= null

    /**
     * Refreshes the stored member data on success; failures, network errors and empty responses
     * are silently ignored.
     */
    private fun callMemberReload() {
        ApiCaller(MemberReload())
                .dispatch(object : ApiCaller.Callback<MemberReload.Response> {
                    override fun isSuccessful(response: MemberReload.Response) {
                        app.loginManager.upgrade(response.data)
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                    }

                    override fun isNetworkError() {
                    }

                    override fun isNull() {
                    }
                }).work(this, this)
    }

    /**
     * Does nothing unless page 0 is a MemberInfoFragment; the pending memberAction is run once and
     * then cleared.
     */
    private fun userInfo(){
        val fragment = mainFragmentPagerAdapter.getItem(0)
        if (fragment is MemberInfoFragment) {
            fragment.runOnAliveWithChild<MemberFragment> {
                it?.getUserInfo()

                memberAction?.let { action ->
                    it?.autoNavigate(action)
                    memberAction = null
                }
            }
        }
    }

    /**
     * Switches the pager to the page for a bottom tab: pages 0 member, 1 order, 2 index, 3 store
     * search, 4 notification, 5 menu, 6 call us.
     */
    private fun setSelectItem(view: View) {

        // In order mode, tapping the order tab is ignored; any other tab waits for the exit
        // dialog, which clears the order before this method is called again.
        if (StaticData.isOrderMode) {
            if (view.id == R.id.llOrder) return
            showExitOrderDialog() {
                setSelectItem(view)
            }
            return
        }

        // Guests tapping the order tab are sent to the member tab instead.
        if (!app.loginManager.isLogin && view.id == R.id.llOrder) {
            setSelectItem(llMemberInfo)
            return
        }

        bottomNavItem.find { it.id == view.id }?.let {
            // Re-tapping the selected tab resets its page to the first screen, unless a jump to
            // order history or a back navigation is pending.
            if (it.isSelected && !OrderFragment.IS_GO_TO_HISTORY && !OrderFragment.IS_GO_TO_BACK) {
                (mainFragmentPagerAdapter.getItem(vpMain.currentItem) as BaseFragment).backToFirst()
                if (vpMain.currentItem == 0) userInfo()
                window.statusBarColor = Color.TRANSPARENT
                return
            }
        }

        // Location updates are stopped before leaving the store search page so they do not keep
        // running in the background.
        if (isStartLocation) {
            (mainFragmentPagerAdapter.getItem(3) as StoreSearchFragment).endLocationUpdate()
            isStartLocation = false
        }
        bottomNavItem.forEach {
            // Until both the teaching and order pages have been shown, any tab other than the
            // index tab returns at the first list item, leaving the selection unchanged.
            if (!app.loginManager.isTeachingPageShow || !app.loginManager.isOrderPageShow){
                if (view.id != R.id.llLanrivioIndex) {
                   return
                }
            }

            // Marks only the tapped tab as selected and runs the page switch for it.
            it.isSelected = it.id == view.id
            if (it.isSelected) {
                when (view.id) {
                    R.id.llMemberInfo -> {

                        goToMemberInfo()

                    }
                    R.id.llMenu -> {
                        vpMain.currentItem = 5
                        (mainFragmentPagerAdapter.getItem(5) as MenuFragment).getMenu()
                    }
                    R.id.llLanrivioIndex -> {
                        vpMain.currentItem = 2
                        (mainFragmentPagerAdapter.getItem(2) as IndexFragment).also {
                            it.backToFirst()
                            if (it.isAdded) {
                                it.childFragmentManager.findFragmentById(R.id.fg)?.let { fg ->
                                    if (fg is AdFragment) {
                                        fg.getUserInfo()
                                        fg.getAd()

                                    }

                                }
                            }

                        }
                    }
                    R.id.llStoreSearch -> {
                        vpMain.currentItem = 3
                        (mainFragmentPagerAdapter.getItem(3) as StoreSearchFragment).also {
                            it.runOnAlive {
                                it.getStoreApi()
                                it.startLocationUpdate()
                                isStartLocation = true
                            }
                        }
                    }
                    R.id.llNotification -> {
                        goToNotification()
                    }
                    R.id.llOrder -> {
                        goToOrder()
                    }
                    R.id.llCallUs -> {
                        vpMain.currentItem = 6
                        (mainFragmentPagerAdapter.getItem(6) as CallUsFragment).also { it.runOnAlive { it.updateView() } }
                    }
                }
                // Each successful switch resets the status bar to transparent.
                window.statusBarColor = Color.TRANSPARENT
            }
        }
    }

    /**
     * Toggles the unread dot; goToNotification hides it once the list is loaded.
     */
    fun setNotificationVisibility(isShowNotification: Boolean) {
        newNotification.visibility = if (isShowNotification) View.VISIBLE else View.GONE
    }

    /**
     * Runs on a plain background thread; when deleteToken is true the old token is deleted first
     * so that a fresh one is issued before it is sent to the server.
     */
    fun registerFirebase(deleteToken: Boolean = true) {
        Thread() {
            if (deleteToken) FirebaseMessaging.getInstance().deleteToken()
            FirebaseMessaging.getInstance().token.addOnSuccessListener {
                Log.d(TAG, "registerFirebase: $it")
                pushFCMToken(it)

            }.addOnFailureListener {
                Log.d(TAG, "registerFirebase:${it.message} ")
                // On failure an empty token is still sent, so the server call runs either way.
                pushFCMToken("")
            }
        }.start()
    }


    /**
     * Sends the token, then subscribes or unsubscribes each topic in the response according to its
     * subscribe flag; results are only logged.
     */
    fun pushFCMToken(token: String) {
        ApiCaller(FCMToken())
                .setRequest(FCMToken.Request(token))
                .dispatch(object : ApiCaller.Callback<FCMToken.Response> {
                    override fun isSuccessful(response: FCMToken.Response) {
                        response.data.topics.forEach {
                            if (it.subscribe) {
                                FirebaseMessaging.getInstance().subscribeToTopic(it.topic).addOnCompleteListener { task ->
                                    if (task.isSuccessful) Log.d(TAG, "registerFirebase : subscribe to firebase topic ${it.topic} is successful")
                                    else Log.d(TAG, "registerFirebase : subscribe to firebase topic ${it.topic} is fail")
                                }
                            } else {
                                FirebaseMessaging.getInstance().unsubscribeFromTopic(it.topic).addOnCompleteListener { task ->
                                    if (task.isSuccessful) Log.d(TAG, "registerFirebase : unsubscribe from  firebase topic ${it.topic} is successful")
                                    else Log.d(TAG, "registerFirebase : unsubscribe from firebase topic ${it.topic} is fail")
                                }
                            }
                        }
                    }

                    override fun isFail(response: BaseApi.ApiResponse) {
                        Log.d(TAG, "registerFirebase : isFail, ${response.message}")
                    }

                    override fun isNetworkError() {
                        Log.d(TAG, "registerFirebase : isNetworkError")
                    }

                    override fun isNull() {
                        Log.d(TAG, "registerFirebase : isNull")
                    }
                }).work()

    }

    /**
     * Reports the logged-in user to the server; guests are skipped and every result is ignored.
     */
    fun pushMemberCount() {
        if (!app.loginManager.isLogin) return
        ApiCaller(UserCount())
                .setRequest(UserCount.Request())
                .dispatch(object : ApiCaller.Callback<UserCount.Response> {
                    override fun isSuccessful(response: UserCount.Response) {}
                    override fun isFail(response: BaseApi.ApiResponse) {}
                    override fun isNetworkError() {}
                    override fun isNull() {}
                }).work()
    }

    /**
     * On any connectivity change with no network, opens the error screen, NetworkErrActivity when
     * the user has a mobile number and NetworkErrActivity2 otherwise.
     */
    private val broadcastReceiverConnectionChanged = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!NetworkUtil.isNetworkAvailable(this@MainActivity)) {
                if (app.loginManager.userInfo?.mobile != null) startActivity(NetworkErrActivity::class.java) else startActivity(NetworkErrActivity2::class.java)
            }
        }
    }

    private fun registerBroadcastReceiver() {
        val filter: IntentFilter
        // From O_MR1 up only the connectivity action is used; older versions also listen for Wi-Fi
        // supplicant state changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        } else {
            filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        }
        registerReceiver(broadcastReceiverConnectionChanged, filter)
    }

    /**
     * A push tapped while the activity already exists arrives here instead of through onStart.
     */
    protected override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        checkExtra(intent)
    }

    protected override fun onStart() {
        super.onStart()

        // Checked on every start; checkExtra strips the extras, so the same push is not handled
        // twice.
        if (getIntent() == null) {
            return
        }
        checkExtra(getIntent())
    }

    protected override fun onResume() {
        super.onResume()
        // Registered in onResume and unregistered in onPause so the receiver is never registered
        // twice.
        registerBroadcastReceiver()
        ReviewUtil.getInstance().create(this)
    }

    protected override fun onPause() {
        unregisterReceiver(broadcastReceiverConnectionChanged)
        ReviewUtil.getInstance().cancel()
        super.onPause()
    }

    /**
     * Handles a push intent when MyFCMService.parseFiremsg recognizes it, mapping its click_action
     * to an Action by actionValue.
     */
    private fun checkExtra(i: Intent) {
        MyFCMService.parseFiremsg(i)?.run {

            // Every extra is logged and removed so later starts see a plain intent.
            i.getExtras()?.let { bnd ->
                bnd.keySet()?.forEach {
                    Log.d(TAG, "checkExtra:  $it : ${bnd.get(it)}")
                    i.removeExtra(it)
                }
            }

            when (MyFCMService.Action.values().find { it.actionValue == click_action }) {
                MyFCMService.Action.Member -> {
                    // Navigation is posted to the pager so it runs once the view is laid out and
                    // the pages exist.
                    vpMain.post {
                        llMemberInfo.callOnClick()
                    }
                }
                MyFCMService.Action.OrderCreated, MyFCMService.Action.OrderCancel -> {
                    vpMain.post {
                        // Order events open the order history.
                        goToHistory()
                    }

                }
                MyFCMService.Action.Point, MyFCMService.Action.ETicket, MyFCMService.Action.ETicketExchange -> {
                    vpMain.post {
                        // Point and ticket pushes are ignored for guests.
                        if (!app.loginManager.isLogin) return@post
                        vpMain.adapter?.run {
                            (this as MainFragmentPagerAdapter).getItem(0).let {

                                (it as MemberInfoFragment).runOnAliveWithChild<MemberFragment> {
                                    // Stored for goToMemberInfo, which triggers autoNavigate once
                                    // the member page is ready.
                                    memberAction = MyFCMService.Action.values().find { it.actionValue == click_action }
                                    llMemberInfo.callOnClick()
                                }
                            }
                        }
                    }
                }
                MyFCMService.Action.Marketing -> {
                    vpMain.post {
                        // Marketing pushes carry the notification id in tag; a value that does not
                        // parse as a Long is ignored.
                        tag?.toLongOrNull()?.let { tag ->
                            vpMain.adapter?.run {
                                (this as MainFragmentPagerAdapter).getItem(4).let {
                                    (it as NotificationFragment).runOnAliveWithChild<NotificationListFragment> {
                                        // goToNotification opens this detail and resets the id to
                                        // -1.
                                        showNotificationDetailId = tag
                                        llNotification.callOnClick()
                                    }
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }


    /**
     * Confirms leaving registration or upgrade; on confirm the registration info view is reset and
     * the tapped tab opens, on cancel nothing changes.
     */
    private fun outToRegister(view: View, title: String = "確定要結束註冊？" ) {
        showDialog(title, "離開頁面需重新填寫資料", object : DialogButtonControl {
            override val showPositiveButton: Boolean = true
            override val positiveTitle: String = getString(R.string.confirm)
            override fun positiveClick(dialog: AlertDialog) {

                (mainFragmentPagerAdapter.getItem(0) as MemberInfoFragment)?.run {
                    (this.childFragmentManager.findFragmentById(R.id.fg) as? MemberRegInfoFragment)?.updateView()
                    dialog.dismiss()
                    setSelectItem(view)
                }
            }

            override val showNegativeButton: Boolean = true
            override val negativeTitle: String = getString(R.string.cancel)
            override fun negativeClick(dialog: AlertDialog) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Only one handler is kept; a new registration replaces the previous one.
     */
    fun registerTouchEvent(event: TouchEvent) {
        touchEvent = event
    }

    fun unregisterTouchEvent() {
        touchEvent = null
    }

    interface TouchEvent {
        fun onTouchEvent(event: MotionEvent): Boolean
    }

    /**
     * On confirm the order is cleared before the callback runs, so a re-entered setSelectItem sees
     * the cleared order.
     */
    fun showExitOrderDialog(onPositiveClick: () -> Unit) {
        MaterialDialogBuilder(this)
                .setTitle("您的訂單尚未送出")
                .setMessage("購物車還有餐點，確定離開？")
                .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick {
                    override fun onClick(dialog: Dialog) {
                        StaticData.clearOrder()
                        onPositiveClick()
                        dialog.dismiss()
                    }
                }).setNegativeButton("取消").show()
    }

    /**
     * Notification id to open in detail; -1 means none is pending.
     */
    var showNotificationDetailId = -1L


    /**
     * Goes through onClick, so the 800 ms debounce and the confirmation dialogs apply.
     */
    fun goToIndex() {
        llLanrivioIndex.performClick()
    }

    /**
     * Opens the index page directly, bypassing onClick and setSelectItem, and refreshes the ad
     * page's user info and ads before marking the index tab as selected.
     */
    fun goIndex() {
        vpMain.currentItem = 2
        (mainFragmentPagerAdapter.getItem(2) as IndexFragment).also {
            it.backToFirst()
            if (it.isAdded) {
                it.childFragmentManager.findFragmentById(R.id.fg)?.let { fg ->
                    if (fg is AdFragment) {
                        fg.getUserInfo()
                        fg.getAd()

                    }

                }
            }
            bottomNavItem.forEach() {
                it.isSelected = it.id == llLanrivioIndex.id
            }

        }
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Holds the pending retry so goToFinalPage can cancel it.
     */
    private var goToFinalPageRunnable = Runnable { }

    /**
     * Schedules a retry 500 ms later and cancels any earlier one, so only the latest target runs;
     * two calls 100 ms apart run only the second.
     */
    private fun goToFinalPage(goToFunc: () -> Unit) {
        handler.removeCallbacks(goToFinalPageRunnable)
        goToFinalPageRunnable = Runnable {
            goToFunc()
        }
        handler.postDelayed(goToFinalPageRunnable, 500L)
    }

    fun goToMemberInfo() {
        vpMain.currentItem = 0
        with (mainFragmentPagerAdapter.getItem(0)) {
            // backToFirst returning false means the page is not ready, so the method retries
            // itself every 500 ms until it succeeds.
            if (this is MemberInfoFragment && this.backToFirst()) {
                runOnAliveWithChild<BaseFragment> {
                    (it as? MemberFragment)?.run {
                        getUserInfo()
                        memberAction?.let {
                            autoNavigate(it)
                            memberAction = null
                        }
                    }

                    (it as? MemberLoginFragment)?.updateView()
                }
            } else {
                goToFinalPage(::goToMemberInfo)
            }
        }
    }


    /**
     * Opens the order page; a pending history jump wins over the default order setup.
     */
    fun goToOrder() {
        vpMain.currentItem = 1
        with (mainFragmentPagerAdapter.getItem(1)) {
            if (this is OrderFragment && this.backToFirst()) {
                this.runOnAliveWithChild<OrderSettingFragment> {
                    if (OrderFragment.IS_GO_TO_HISTORY) {
                        this.goToHistory()
                    } else {
                        it?.run {
                            clearOrderInfo()
                            callWorkInfo("")
                        }
                       
                        // Without an OrderSettingFragment child, work info is fetched on the order
                        // page itself and the order tab is marked selected.
                        if (it == null) {
                            this.callWorkInfo("")
                            
                            bottomNavItem.forEach() {
                                it.isSelected = it.id == llOrder.id
                            }


                        }
                    }
                    // The history flag is cleared once it has been handled.
                    OrderFragment.IS_GO_TO_HISTORY = false
                }
            } else {
                goToFinalPage(::goToOrder)
            }
        }
    }

    fun goToNotification() {
        vpMain.currentItem = 4
        with (mainFragmentPagerAdapter.getItem(4)) {
            if (this is NotificationFragment && this.backToFirst()) {
                this.runOnAliveWithChild<NotificationListFragment> {
                    it?.also {
                        it.runOnAlive {
                            it.getNotificationList()

                            // A pending detail id is shown once after the list loads, then reset.
                            if (showNotificationDetailId > -1) {
                                it.showDetail(showNotificationDetailId)
                                showNotificationDetailId = -1L
                            }
                            setNotificationVisibility(false)

                        }
                    }
                }
            } else {
                goToFinalPage(::goToNotification)
            }
        }
    }

    /**
     * Sets both flags before the click so setSelectItem opens history instead of resetting the
     * order page.
     */
    fun goToHistory() {
        OrderFragment.IS_GO_TO_HISTORY = true
        OrderFragment.IS_GO_TO_BACK = true
        llOrder.performClick()
        // After opening history, the member tab is shown as selected.
        bottomNavItem.forEach() {
            it.isSelected = it.id == llMemberInfo.id
        }

    }

    fun goToMember() {
        vpMain.currentItem = 0
        // Setting the page first means the click may count as a re-tap and reset the member page.
        llMemberInfo.performClick()
    }

    /**
     * Opens the member tab, then asks MemberInfoFragment to show its upgrade screen when page 0 is
     * one.
     */
    fun goToMemberUpgrade() {
        llMemberInfo.performClick()
        (mainFragmentPagerAdapter.getItem(0) as? MemberInfoFragment)?.goToMemberUpgrade()


    }

}
