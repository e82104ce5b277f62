/*
 * Shows the member home page (background, six menu tiles, level, points, name, update date and a
 * QR code built from the member's mobile number) and restyles it each time isLogin is assigned.
 * Assigning isLogin calls setViewUI, which posts its work to parentLayout so it runs once views
 * are laid out. initView and getUserInfo take isLogin from the login manager, and getUserInfo
 * assigns it again after a successful reload. onClick routes tile taps into the parent
 * MemberInfoFragment or the main activity. autoNavigate replays a tile tap for a push action and
 * hands the ticket page a one-shot Bundle.
 */
package com.lanrivio.memberapp.features.memberinfo

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.MemberReload
import com.lanrivio.memberapp.data.LoginManager
import com.lanrivio.memberapp.features.common.QrCodeActivity
import com.lanrivio.memberapp.features.coupon.CouponFragment
import com.lanrivio.memberapp.features.creditcard.CreditCardFragment
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.setting.LevelDescriptionFragment
import com.lanrivio.memberapp.service.MyFCMService
import com.lanrivio.memberapp.util.DateUtil

import java.text.NumberFormat

import net.glxn.qrgen.android.QRCode

class MemberFragment : HeaderBaseFragment(R.layout.fragment_member) {

    override val initTitleName: String
        get() = ""
    override val initShowBack = false

    val parentLayout by bindView<ConstraintLayout>(R.id.parent_layout)
    val imageLogo by bindView<ImageView>(R.id.img_logo)
    val memberLevel by bindView<TextView>(R.id.member_level, false)
    val updateTime by bindView<TextView>(R.id.updateTime)
    val memberName by bindView<TextView>(R.id.tvMemberName)
    val imageQRCode by bindView<ImageView>(R.id.img_qr_code)
    val levelLayout by bindView<LinearLayout>(R.id.level_layout)
    val tvPoint by bindView<TextView>(R.id.tvPoint)
    val gPointRecord by bindView<ConstraintLayout>(R.id.gPointRecord)
    val gPointChange by bindView<ConstraintLayout>(R.id.gPointChange)
    val gTicket by bindView<ConstraintLayout>(R.id.gTicket)
    val gOrderRecord by bindView<ConstraintLayout>(R.id.gOrderRecord)
    val gCreditCard by bindView<ConstraintLayout>(R.id.gCreditCard)
    val gMission by bindView<ConstraintLayout>(R.id.gMission)
    val tvTicketNumber by bindView<TextView>(R.id.tvTicketNumber)
    /**
     * The setter re-runs setViewUI on every assignment, even with the same value, so reassigning
     * it refreshes the page from the login manager.
     */
    var isLogin = false
        set(value) {
            field = value
            setViewUI(field)
        }

    /**
     * Shows or hides the parent view group of the ticket-count text rather than the text itself;
     * if that parent is not a ViewGroup, nothing changes.
     */
    var isTicketNumberVisible = false
        set(value) {
            field = value
            (tvTicketNumber?.parent as? ViewGroup)?.visibility = if (field) View.VISIBLE else View.GONE
        }

    /**
     * Any assignment makes the count visible, even an empty string, which is what is assigned when
     * userInfo or its count is null.
     */
    var ticketNumberText = ""
        set(value) {
            field = value
            tvTicketNumber?.text = field
            isTicketNumberVisible = true
        }

    private fun setViewUI(isLogin: Boolean) {
        // Posting delays the work until after layout, because the QR bitmap size comes from
        // imageQRCode's width, which is 0 before the view is measured.
        parentLayout?.post {
            // Only logged-in Simple members get the member styling; a logged-in member of another
            // type gets the white styling but still sees level, points and "貴賓".
            val showMember = isLogin && app.loginManager.memberType == LoginManager.MemberType.Simple

            hideStatusBar()
            if (showMember) {
                ticketNumberText = app.loginManager.userInfo?.giftCertificateCount?.toString() ?: ""
                parentLayout?.setBackgroundResource(R.drawable.bg_member)
            } else {
                parentLayout?.setBackgroundColor(Color.WHITE)
                isTicketNumberVisible = false
            }

            setItemColor(gPointRecord, showMember)
            setItemColor(gPointChange, showMember)
            setItemColor(gTicket, showMember)
            setItemColor(gOrderRecord, showMember)
            setItemColor(gCreditCard, showMember)
            setItemColor(gMission, showMember)

            imageLogo?.apply {
                // Because showMember already requires isLogin, this test reduces to showMember.
                setImageResource(if (isLogin && showMember) R.drawable.vector_member_img_qb else R.drawable.vector_member_img_qb_not_login)
            }
            updateTime?.apply {
                setTextColor(getUpdateTimeColor(isLogin, showMember))
                text = ""
            }

            // The userInfo!! reads below throw if the manager reports a login without user info.
            if (isLogin) {
                // 設定會員等級
                memberLevel?.text = (app.loginManager.userInfo!!.levelName)
                // 設定會員點數
                tvPoint?.text = (NumberFormat.getNumberInstance()
                    .format(app.loginManager.userInfo!!.totalBonus) + " 點")
                // 設定會員名稱
                memberName?.text = if (showMember)
                    // Gives "name 先生" when gender is "male" and "name 小姐" for any other value; a
                    // null userInfo leaves the text null.
                    app.loginManager.userInfo?.run {
                        val sex = if (this.gender == "male") "先生" else "小姐"
                        run {
                            "$name $sex"
                        }
                    }
                else "貴賓"
                // 設定最後更新資料時間
                updateTime?.text = run {
                    // An empty updatedAt leaves the label as "更新日期：" with no date.
                    val date = if (app.loginManager.userInfo!!.updatedAt != "")
                        DateUtil.getFormatString(
                            app.loginManager.userInfo!!.updatedAt,
                            DateUtil.DateEnum.DT
                        ) else ""
                    "更新日期：$date"
                }
            }


            if (isLogin) {
                app.loginManager.userInfo?.mobile?.also {
                    val code = QRCode.from(it)
                    // The bitmap is square with a side of half the image width, so a 600 px wide
                    // view gets a 300×300 code; the transparent background lets the page
                    // background show through.
                    val bm = code.withSize(
                        imageQRCode?.width?.div(2) ?: 0,
                        imageQRCode?.width?.div(2) ?: 0
                    ).withColor(Color.BLACK, Color.TRANSPARENT).bitmap()
                    imageQRCode?.setImageBitmap(bm)
                }
            }
        }
    }

    /**
     * Returns white only for logged-in Simple members; everyone else gets colorMain.
     */
    private fun getUpdateTimeColor(isLogin: Boolean, showMember: Boolean): Int {
        return if (isLogin and showMember) Color.WHITE
        else resources.getColor(R.color.colorMain, null)
    }

    /**
     * Each tile must hold an ImageView as child 0 and a TextView as child 1, or the casts below
     * throw.
     */
    private fun setItemColor(item: ConstraintLayout?, showMember: Boolean) {
        item?.setBackgroundResource(if (showMember) R.drawable.bg_member_item else R.drawable.bg_member_item_orange)
        var color = if (showMember) view?.resources?.getColor(R.color.colorWhite, null) else
            view?.resources?.getColor(R.color.colorMain, null)
        (item?.getChildAt(0) as ImageView).apply {
            // Builds a one-entry tint list holding the chosen colour for the tile's icon.
            imageTintList = ColorStateList(arrayOf(intArrayOf(0)), color?.let { intArrayOf(it) })
        }
        (item?.getChildAt(1) as TextView).apply {
            color?.also {
                this.setTextColor(it)
            }
        }
    }

    override fun initView(view: View) {
        super.initView(view)
        // touch the lazy views so they are bound
        imageQRCode
        levelLayout
        gPointRecord
        gPointChange
        gTicket
        gOrderRecord
        gCreditCard
        gMission

        // This assignment triggers the first render through the isLogin setter.
        isLogin = app.loginManager.isLogin

        if (app.loginManager.isShowUpgradeDialog) {
            showUpgradeDialog()
            // The flag is cleared after showing the dialog, so it appears only once per request
            // rather than on every initView.
            app.loginManager.isShowUpgradeDialog = false
        }

    }

    override fun initEvent() {
    }

    override fun onClick(view: View?) {

        if (checkClickAtSameTime()) {
            // Taps that come too close together are dropped, so a double tap cannot push the same
            // page twice.
            return// do not process clicks that happen too closely
        }

        when (view?.id) {
            R.id.level_layout -> {
                (parentFragment!! as MemberInfoFragment).add(LevelDescriptionFragment())
            }

            R.id.img_qr_code -> {
                startActivity(QrCodeActivity::class.java)
            }

            R.id.gPointRecord,
            R.id.tvPoint -> {
                // 點數紀錄
                (parentFragment!! as MemberInfoFragment).add(MemberPointFragment::class)
            }

            R.id.gPointChange -> {
                // 集點兌換
                if (app.loginManager.memberType != LoginManager.MemberType.Simple) {
                    // Non-Simple members get the upgrade dialog instead of the page; the gTicket
                    // branch applies the same check.
                    showUpgradeDialog()
                    return
                }
                (parentFragment!! as MemberInfoFragment).add(CouponFragment::class)
            }

            R.id.gTicket -> {
                // 票券存放處
                if (app.loginManager.memberType != LoginManager.MemberType.Simple) {
                    showUpgradeDialog()
                    return
                }
                (parentFragment!! as MemberInfoFragment).add(MemberCouponFragment().also {
                    it.arguments = memberCouponFragmentArgument
                    // The pending argument is consumed here: it is passed once and then cleared,
                    // so a later manual tap opens the ticket page without the push's type.
                    memberCouponFragmentArgument = null
                })
            }

            R.id.gCreditCard -> {
                //信用卡綁定
                (parentFragment!! as MemberInfoFragment).add(CreditCardFragment::class)
            }

            R.id.gMission -> {
                // 點數任務
                app.loginManager?.let {
                    // Marks the point mission as read before its page opens.
                    it.isPointMissionRead = true
                }
                (parentFragment!! as MemberInfoFragment).add(MemberActiveFragment::class)
            }

            R.id.gOrderRecord -> {
                (activity as? MainActivity)?.goToHistory()
            }

            R.id.tvMemberName -> {
                (parentFragment!! as MemberInfoFragment).add(MemberUpdateFragment::class)
            }
        }
    }

    /**
     * Holds the Bundle that autoNavigate prepares until the next gTicket tap consumes it.
     */
    var memberCouponFragmentArgument: Bundle? = null

    fun autoNavigate(action: MyFCMService.Action) {
        // Posted to the view queue, so it runs after the layout work already queued, including a
        // pending setViewUI.
        parentLayout?.post {
            when (action) {
                MyFCMService.Action.ETicket,
                MyFCMService.Action.ETicketExchange -> {
                    memberCouponFragmentArgument = Bundle().also {
                        it.putString("type", action.actionValue)
                    }
                    // Goes through the tile's click listener, so the checks of a real tap still
                    // apply, including the Simple-member check.
                    gTicket?.callOnClick()
                }
                MyFCMService.Action.Point -> {
                    gPointRecord?.callOnClick()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Re-renders from cached login state first; only a logged-in user triggers a reload, and
     * failures leave the cached view unchanged.
     */
    fun getUserInfo() {
        isLogin = app.loginManager.isLogin
        if (!isLogin) return
        ApiCaller(MemberReload()).dispatch(object : ApiCaller.Callback<MemberReload.Response> {
            override fun isSuccessful(response: MemberReload.Response) {
                // Stores the reloaded data, then reassigns isLogin so the page re-renders with it.
                app.loginManager.upgrade(response.data)
                isLogin = true
            }

            override fun isFail(response: BaseApi.ApiResponse) {

            }

            override fun isNetworkError() {
            }

            override fun isNull() {
            }
        }).work(requireContext(), mainActivity)
    }

    /**
     * Only re-renders the page in the logged-out style; the login manager is not touched.
     */
    private fun userSignOut() {
        isLogin = false
    }

}
