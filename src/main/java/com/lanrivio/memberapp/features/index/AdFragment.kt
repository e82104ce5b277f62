/*
 * Runs the home screen's ad carousel and its settings menu. The ad list is fetched when the
 * activity is created, and again on resume only after a failed fetch. Each successful non-empty
 * response rebuilds the ViewPager adapter, unless its text matches the last list recorded, and the
 * pager jumps from its end pages to the inner ones so paging loops. The settings icon opens a list
 * dialog whose row positions pick the action: opening help pages in the parent IndexFragment,
 * toggling screenshots, or signing out. Each resume also checks the app version, and the
 * getVersion flag stops further checks once no update exists or the user has seen an optional one.
 */
package com.lanrivio.memberapp.features.index

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager

import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.MemberBarFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.AdPagerAdapter
import com.lanrivio.memberapp.api.Ad
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.SignOut
import com.lanrivio.memberapp.api.Version
import com.lanrivio.memberapp.components.FixedSpeedScroller
import com.lanrivio.memberapp.data.ConstantValue
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.features.memberinfo.MemberLoginFragment
import com.lanrivio.memberapp.features.setting.LevelDescriptionFragment
import com.lanrivio.memberapp.features.setting.MemberTermsFragment
import com.lanrivio.memberapp.features.setting.PointDescriptionFragment
import com.lanrivio.memberapp.features.setting.QAFragment
import com.lanrivio.memberapp.util.CheckPermission

/**
 * Expects to sit inside an IndexFragment within a MainActivity, since the menu and sign-out
 * handlers cast parentFragment and activity to those types without checking.
 */
class AdFragment : MemberBarFragment(R.layout.fragment_ad) {

    val vpAd: ViewPager? by bindView(R.id.vpAd)
    val setting: ImageView? by bindView(R.id.ivSetting)
    /**
     * Set by any failed ad request; while it is true, onResume requests the ads again.
     */
    var getAdFail = false
    /**
     * Once true, checkVersion sends no more requests; a forced update leaves it false, so the
     * check and its dialog repeat on every resume.
     */
    var getVersion = false
    /**
     * String form of the last ad list applied, used to skip rebuilding the pager when the server
     * returns the same list; empty means nothing is recorded yet.
     */
    private var recordAdResponse = ""

    override fun initView(view: View) {
        super.initView(view)
        setting
        recordAdResponse = ""
        CheckPermission().requestPermission(requireActivity())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getAd()
    }

    override fun initEvent() {
        super.initEvent()
        vpAd?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // With an adapter count of 5, landing on page 0 jumps to page 3 and landing on page 4
            // jumps to page 1, so the user never rests on a padding page.
            override fun onPageSelected(position: Int) {
                // Wrap around between the padding pages at both ends
                vpAd?.run {
                    // The jump is posted 250 ms later through a Handler, and setCurrentItem with
                    // false moves without animation so the swap is not visible as a scroll.
                    Handler().postDelayed({
                        when (position) {
                            0 -> {
                                setCurrentItem(adapter!!.count - 2, false)
                            }

                            adapter!!.count - 1 -> {
                                setCurrentItem(1, false)
                            }
                        }
                    }, 250)

                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
    }

    override fun onClick(v: View?) {
        // Returns early when checkClickAtSameTime reports a repeated click, so a double tap does
        // not open two dialogs.
        if (checkClickAtSameTime()) return
        super.onClick(v)
        if (v?.id == R.id.ivSetting) {
            val alert = AlertDialog.Builder(requireActivity())
            // Row order must match the positions handled in the item listener below: rows 0 to 6
            // are fixed, and row 7 is sign-out when logged in, otherwise the version label.
            val items = arrayListOf(
                ConstantValue.SETTING_TEACHING,
                ConstantValue.SETTING_Q_A,
                ConstantValue.SETTING_POINT_DESCRIPTION,
                ConstantValue.SETTING_LEVEL_DESCRIPTION,
                ConstantValue.SETTING_MEMBER_TERM,
                ConstantValue.SETTING_CALL_US,
                    if (app.loginManager.getPrefsBoolean(
                        "is_screenshot")) {
                        ConstantValue.SETTING_SCREENSHOT_ENABLED
                    } else {
                        ConstantValue.SETTING_SCREENSHOT_DISABLED
                    },
            )
            if (app.loginManager.isLogin) {
                items.add("登出")
            }
            items.add("版本：1.1.27(80)")
            // No listener is passed here; the one set on the list view below takes over item
            // clicks, so the dialog closes only when that code dismisses it.
            alert.setItems(items.toTypedArray(), null)
            alert.setNegativeButton(getString(R.string.cancel), null)
            val dialog = alert.create()
            val decorView = dialog.window?.decorView
            // Keeps the dialog window immersive with the navigation bar hidden, matching the
            // full-screen app.
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

            dialog.listView.setOnItemClickListener { _, view, which, id ->
                when (which) {
                    0 -> {
                        val fragment = TeachingFragment()
                        val bundle = Bundle()
                        bundle.putString("setting", "setting")
                        fragment.arguments = bundle
                        (parentFragment as IndexFragment).add(fragment)
                    }
                    1 -> {
                        //Q&A
                        (parentFragment as IndexFragment).add(QAFragment())
                    }
                    2 -> {
                        //點數說明
                        (parentFragment as IndexFragment).add(PointDescriptionFragment())
                    }
                    3 -> {
                        //會員等級說明
                        (parentFragment as IndexFragment).add(LevelDescriptionFragment())
                    }
                    4 -> {
                        //會員條款
                        (parentFragment as IndexFragment).add(MemberTermsFragment::class) { bundle ->
                            bundle.putBoolean(MemberTermsFragment.BUNDLE_AGREE, false)
                        }
                    }
                    5 -> {
                        //回報問題
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("https://www.member-shop.example/contact")
                        }
                        startActivity(intent)
                    }
                    // Flips the stored screenshot preference and rewrites this row's text in
                    // place; the dialog stays open for this row so the new label is visible.
                    6 -> {
                        val screenshotEnabled =
                            app.loginManager.getPrefsBoolean("is_screenshot")
                        (view as TextView).text = if (screenshotEnabled) {
                            ConstantValue.SETTING_SCREENSHOT_DISABLED
                        } else {
                            ConstantValue.SETTING_SCREENSHOT_ENABLED
                        }
                        app.loginManager.putPrefsBoolean("is_screenshot", !screenshotEnabled)
                        if (activity is BaseActivity) {
                            (activity as BaseActivity).setScreenshotEnabled()
                        }
                    }
                    7 -> {
                        // When logged out, index 7 is the version label, so the string check keeps
                        // a tap on that row from calling sign-out.
                        if (items[7] == "登出" && app.loginManager.isLogin) {
                            signoutApi()
                        }
                    }
                    else -> {
                    }
                }
                // Row 6 keeps the dialog open; every other row, including unhandled ones, closes
                // it.
                if (which != 6) {
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }

    /**
     * Only a network error keeps the session and shows a message; success, failure and a null
     * response all clear the local login state.
     */
    private fun signoutApi() {
        ApiCaller(SignOut())
            .setRequest(SignOut.Request(""))
            .dispatch(object: ApiCaller.Callback<SignOut.Response> {
                override fun isSuccessful(response: SignOut.Response) {
                    setLogout()
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    setLogout()
                }

                override fun isNull() {
                    setLogout()
                }

                override fun isNetworkError() {
                    val msg = getString(R.string.fail_message_network)
                    showDialog(null, msg, null)
                }

            }).work(requireContext())
    }

    /**
     * Resets the first page of MainActivity's pager so MemberInfoFragment starts at the login
     * screen; the casts throw if the activity or that page is of another type.
     */
    private fun setLogout(){
        app.loginManager.signOut()
        login = false
        (activity as MainActivity).mainFragmentPagerAdapter.getItem(0).run {
            (this as MemberInfoFragment).firstFragment = MemberLoginFragment::class
        }
    }

    fun getAd() {
        // Sends the stored notification time, which a successful response later replaces with the
        // server's sysTime.
        ApiCaller(Ad()).setRequest(Ad.Request(app.loginManager.notificationSystemTime))
            .dispatch(object : ApiCaller.Callback<Ad.Response> {
                override fun isSuccessful(response: Ad.Response) {
                    // On the first response the list text is stored and processing continues; a
                    // later response with identical text returns here without touching the pager,
                    // and a different one falls through and overwrites the record below.
                    if (recordAdResponse.isEmpty()){
                        recordAdResponse = response.data.data.toString()
                    } else if (recordAdResponse == response.data.data.toString()){
                        return
                    }
                    val data = response.data.data
                    // Needs a non-empty list and an attached context, since the adapter is built
                    // from the context; otherwise the record is cleared.
                    if (data != null && data.isNotEmpty() && context != null) {
                        recordAdResponse = response.data.data.toString()
                        (activity as? MainActivity)?.setNotificationVisibility(response.data.newEvent ?: false)
                        app.loginManager.updateNotificationSystemTime(response.data.sysTime)
                        val adapter = AdPagerAdapter(context!!, data)
                        vpAd?.adapter = adapter
                        // Starts on page 1, the first inner page, leaving page 0 as wrap-around
                        // padding.
                        vpAd?.currentItem = 1
                        try {
                            vpAd?.let {
                                // Replaces ViewPager's private scroller by reflection; any failure
                                // is swallowed and the default scroller stays in place.
                                val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
                                scrollerField.isAccessible = true
                                scrollerField.set(it, FixedSpeedScroller(500, it.context))
                            }
                        } catch (e: Exception) {
                        }
                    } else {
                        // Clearing the record makes the next response count as a first response
                        // again.
                        recordAdResponse = ""
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    getAdFail = true
                }

                override fun isNull() {
                    getAdFail = true
                }

                override fun isNetworkError() {
                    getAdFail = true
                }

            }).work()
    }

    private fun checkVersion() {
        if (!getVersion) {
            ApiCaller(Version()).setRequest(Version.Request()).dispatch(object : ApiCaller.Callback<Version.Response> {
                override fun isSuccessful(response: Version.Response) {
                    // An optional update shows a cancellable dialog, a forced one shows a dialog
                    // without cancel, and no update marks the check done.
                    if (!response.data.isForced && response.data.isNew) {
                        showVersionUpdateDialog("目前已有最新版本可供下載，歡迎至商店下載最新版本", true)
                    } else if (response.data.isForced && response.data.isNew) {
                        showVersionUpdateDialog("目前已有最新版本可供下載，請至商店下載最新版本", false)
                    } else {
                        getVersion = true
                    }
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                }

                override fun isNull() {
                }

                // Failures leave getVersion false, so the next resume tries again.
                override fun isNetworkError() {

                }

            }).work()
        }
    }

    private fun showVersionUpdateDialog(msg: String, enableCanceled: Boolean) {
        context?.let {
            val dialog = AlertDialog.Builder(it)
            dialog.setTitle("版本更新通知")
            dialog.setMessage(msg)
            dialog.setCancelable(false)
            // Declared before create() so the button lambdas can capture it; they read it only
            // after the assignment below.
            var alertDialog: AlertDialog? = null
            if (enableCanceled) {
                // An optional update counts as handled as soon as its dialog is shown, so it is
                // not offered again.
                getVersion = true
                dialog.setNegativeButton(getString(R.string.cancel)) { _, _ ->
                    alertDialog?.dismiss()
                }
            }
            dialog.setPositiveButton("下載") { _, _ ->
                if (enableCanceled) {
                    getVersion = true
                }
                goUpdateAPP()
                alertDialog?.dismiss()
            }

            alertDialog = dialog.create()
            // Tapping outside closes only the optional dialog, while setCancelable(false) blocks
            // the back key for both.
            alertDialog.setCanceledOnTouchOutside(enableCanceled)
            val decorView = alertDialog.window?.decorView
            decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            alertDialog?.show()
        }
    }

    private fun goUpdateAPP() {
        // Opens the app's store page through the market scheme; if no app handles it, a toast is
        // shown instead.
        val uri = Uri.parse("market://details?id=com.lanrivio.memberapp")
        val goMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "無法連結到Google play", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches the ads only after an earlier failure, while the version check runs on every
        // resume until getVersion is set.
        if (getAdFail) {
            getAd()
        }
        checkVersion()
    }
}
