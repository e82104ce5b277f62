/*
 * Shows the member's campaign list and point totals, reloading both from the server every time the
 * fragment resumes. getActiveApi sends the logged-in user's mobile number through ApiCaller with a
 * Task request. On success it updates the points header and maps each returned campaign to a
 * MemberActiveItem, with ids 1 and 2 getting their own points, texts and flags. On any failure it
 * hides the list and shows the total bonus cached in userInfo. Item taps go through itemClick,
 * which opens either an upgrade dialog or an ActiveDialog whose button shares a referral message
 * or opens the upgrade screen.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.PointBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.MemberActiveRecyclerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.Task
import com.lanrivio.memberapp.components.ActiveDialog
import com.lanrivio.memberapp.components.UpgradeDialog
import com.lanrivio.memberapp.data.ConstantValue
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.coupon.CouponFragment
import com.lanrivio.memberapp.util.cutYMDBySlash
import java.text.NumberFormat

class MemberActiveFragment : PointBaseFragment(R.layout.fragment_recycler_view) {
    private val recyclerView: RecyclerView? by bindView(R.id.recycler_view)
    private val reloadText: TextView? by bindView(R.id.text_reload_description)
    private val reloadImage: ImageView? by bindView(R.id.img_reload)
    /**
     * These overrides hide the tab layout and take both header button titles from ConstantValue.
     */
    override val initShowTabLayout = false
    override val initFirstButtonTitle = ConstantValue.MEMBER_TICKET_CHANGE
    override val initSecondButtonTitle = ConstantValue.MEMBER_TICKET

    override fun initView(view: View) {
        super.initView(view)
        // Reading these two delegated properties only runs their bindView getters, and the values
        // are discarded.
        reloadText
        reloadImage
        // The RecyclerView needs a layout manager before the adapter set in getActiveApi can lay
        // out rows.
        recyclerView?.layoutManager = LinearLayoutManager(context)
    }

    override fun initEvent() {
    }

    override fun onResume() {
        super.onResume()
        // Requesting here rather than once at creation refreshes points and campaigns whenever the
        // user returns, for example from the upgrade or coupon screens.
        getActiveApi()
    }

    override fun onClick(v: View?) {
        // Returns without acting whenever checkClickAtSameTime returns true.
        if (checkClickAtSameTime()) {
            return
        }

        when(v?.id){
            R.id.first_button->{
                // Only Simple members reach the coupon screens, and every other member type gets
                // the upgrade dialog. The cast throws if the parent is not a MemberInfoFragment.
                if(app.loginManager.memberType == LoginManager.MemberType.Simple){
                    (parentFragment as MemberInfoFragment).replace(CouponFragment())
                }else showUpgradeDialog()
            }
            R.id.second_button->{
                if(app.loginManager.memberType == LoginManager.MemberType.Simple){
                    (parentFragment as MemberInfoFragment).replace(MemberCouponFragment())
                }else showUpgradeDialog()
            }
            // The reload text and image both repeat the same request as onResume.
            R.id.text_reload_description,R.id.img_reload -> {
                getActiveApi()
            }
        }
    }

    private fun getActiveApi() {
        // The !! throws a NullPointerException if userInfo is null when this runs.
        ApiCaller(Task())
            .setRequest(Task.Request(app.loginManager.userInfo!!.mobile))
            .dispatch(object : ApiCaller.Callback<Task.Response> {
                override fun isSuccessful(response: Task.Response) {
                    setUserPoint(
                        response.totalBonus,
                        response.nearlyExpiredBonus,
                        response.nearlyExpiredAt)
                    recyclerView?.visibility = View.VISIBLE
                    // An item whose cut expiry date is empty gets "無" as its date. NumberFormat
                    // uses the default locale, so with English grouping a bonus of 1500 appears in
                    // the text as 1,500.
                    val list = response.data.map {
                        // Items without an expiry date show "無" (none)
                        val expiryDate = it.expiredAt.cutYMDBySlash().ifEmpty { "無" }
                        when (it.id) {
                            // Campaign 1 counts as finished once the member is Simple, and
                            // itemClick then ignores taps on it.
                            1 -> MemberActiveRecyclerAdapter.MemberActiveItem(
                                id = it.id,
                                title = it.name,
                                date = expiryDate,
                                isFinished = app.loginManager.memberType == LoginManager.MemberType.Simple,
                                point = it.bonus,
                                text = "填寫完整會員資料即可升級為饗樂會員，馬上獲得入會禮${NumberFormat.getNumberInstance().format(it.bonus)}點，還享有更多會員福利，包含兌換優惠券、好友推薦禮、生日禮及其他不定期的專屬優惠。"
                            )
                            // Campaign 2 shows referrerBonus as its points, puts recommendedBonus
                            // in its text and carries the referral counts. It is never marked
                            // finished.
                            2 -> MemberActiveRecyclerAdapter.MemberActiveItem(
                                id = it.id,
                                title = it.name,
                                date = expiryDate,
                                isFinished = false,
                                point = it.referrerBonus,
                                text = "邀請好友一起饗樂！即日起至${expiryDate}凡透過QBurger APP推薦好友，好友一旦成功加入會員，推薦者和被推薦的好友都可以獲得${NumberFormat.getNumberInstance().format(it.recommendedBonus)}點的好友推薦禮喔！",
                                refMaxCount = it.refMaxCount,
                                refCurrentCount = it.refCurrentCount
                            )
                            else -> MemberActiveRecyclerAdapter.MemberActiveItem(
                                id = it.id,
                                title = it.name,
                                date = expiryDate,
                                isFinished = false,
                                point = it.bonus,
                                text = ""
                            )
                        }
                    }.toMutableList()
                    // Each response builds a new adapter, so the whole list is replaced rather
                    // than updated.
                    recyclerView?.adapter = MemberActiveRecyclerAdapter(list, itemClick = itemClick)
                }

                // All three failure callbacks do the same thing: hide the list and call the
                // one-argument setUserPoint with the cached total bonus.
                override fun isFail(response: BaseApi.ApiResponse) {
                    recyclerView?.visibility = View.GONE
                    setUserPoint(app.loginManager.userInfo!!.totalBonus)

                }

                override fun isNull() {
                    recyclerView?.visibility = View.GONE
                    setUserPoint(app.loginManager.userInfo!!.totalBonus)
                }

                override fun isNetworkError() {
                    recyclerView?.visibility = View.GONE
                    setUserPoint(app.loginManager.userInfo!!.totalBonus)
                }
            })
            .work(requireContext())
    }

    val itemClick = object : MemberActiveRecyclerAdapter.ItemClick {
        // The checks run in order: repeated tap, then finished item, then a Temporary member on
        // campaign 2, and only after these the ActiveDialog.
        override fun onClick(itemInfo: MemberActiveRecyclerAdapter.MemberActiveItem) {
            if (checkClickAtSameTime()) {
                return
            }
            if (itemInfo.isFinished) {
                return
            }
            // A Temporary member tapping the referral campaign gets the upgrade dialog instead of
            // the share dialog.
            if (itemInfo.id == 2 && app.loginManager.memberType == LoginManager.MemberType.Temporary) {
                UpgradeDialog()
                    .setContext(
                        ctx = context!!,
                        parentFragment = parentFragment!!,
                        fragment = MemberUpgradeFragment()
                    ).show()
                return
            }
            // If mainActivity or userInfo is null, the tap does nothing.
            mainActivity?.let { activity ->
                val userInfo = app.loginManager.userInfo ?: return@let
                ActiveDialog().setContext(
                    ctx = activity,
                    itemInfo = itemInfo,
                    requireCode = userInfo.referralCode,
                    object : ActiveDialog.ButtonClick {
                        override fun onClick() {
                            // For ids other than 1 and 2, the dialog button does nothing.
                            when (itemInfo.id) {
                                2 -> {
                                    // share_friend_text receives StaticData.sharePath first and
                                    // the referral code second, so its placeholders must be in
                                    // that order.
                                    shareTo(
                                        subject = getString(R.string.share_title),
                                        body = String.format(
                                            getString(R.string.share_friend_text),
                                            StaticData.sharePath,
                                            userInfo.referralCode
                                        ),
                                        chooserTitle = getString(R.string.share_choser_title)
                                    )
                                }
                                1 -> {
                                    (parentFragment as MemberInfoFragment).add(MemberUpgradeFragment())
                                }
                            }
                        }
                    }).show()
            }
        }
    }

    /**
     * Wrapping the intent in createChooser shows the app picker with the given title on every
     * share, even if the user has a default app for sending text.
     */
    internal fun shareTo(subject: String, body: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
