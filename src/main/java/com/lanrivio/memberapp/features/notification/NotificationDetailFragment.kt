/*
 * Shows one notification or event in detail, using the id and title passed in its arguments.
 * updateDetail runs on first view setup and again on reload taps, and getDetail calls the API. On
 * success, setContent fills in the image, text, time, HTML body and mission button, and shareText
 * is stored. shareText is later read when the header share button is tapped. The mission button
 * switches to the member tab and opens the activity screen there.
 */
package com.lanrivio.memberapp.features.notification

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.NotificationDetail
import com.lanrivio.memberapp.components.ChineseTextView
import com.lanrivio.memberapp.features.main.MainActivity
import com.lanrivio.memberapp.features.memberinfo.MemberActiveFragment
import com.lanrivio.memberapp.features.memberinfo.MemberInfoFragment
import com.lanrivio.memberapp.model.NotificationDetailInfo

class NotificationDetailFragment : HeaderBaseFragment(R.layout.fragment_notification_detail) {

    val ivAd: ImageView? by bindView(R.id.ivAd)
    val tvNotification: ChineseTextView? by bindView(R.id.tvNotification)
    val tvTime: TextView? by bindView(R.id.tvTime)
    val btnMission: Button? by bindView(R.id.btnMission)
    val contentLayout: ScrollView? by bindView(R.id.content_scroll_view)
    private val imageReload: ImageView? by bindView(R.id.img_reload)
    private val textReload: TextView? by bindView(R.id.text_reload_description)
    private val webView: WebView? by bindView(R.id.web_view)



    /**
     * This is the starting header title; setContent appends the group name to it after a
     * successful load.
     */
    override val initTitleName: String = "熱門活動"
    override val initShowBack: Boolean = true

    /**
     * Holds the server-provided share text once a request succeeds; until then it stays empty, so
     * sharing sends only the prefixed title line.
     */
    private var shareText: String = ""

    override fun initView(view: View) {
        super.initView(view)
        imageReload
        textReload
        // Puts a share button in header slot one; its taps reach onClick as R.id.ivRightButton1.
        rightButton1Type = HeaderButtonType.SHARE
        btnMission?.resizeByDisplayPercent(heightPercent = 5f)
        updateDetail()
    }

    /**
     * Does nothing when there are no arguments. The title from the arguments is shown right away,
     * and setContent replaces it with detail.text if the request succeeds.
     */
    private fun updateDetail(){
        arguments?.let { arg ->
            contentLayout?.visibility = View.VISIBLE

            if (arg.containsKey(Bundle_Id)) {
                getDetail(arg.getLong(Bundle_Id))
            }
            if (arg.containsKey(Bundle_Title)) {
                tvNotification?.text = arg.getString(Bundle_Title)
            }
        }
    }

    override fun initEvent() {
    }

    override fun onClick(v: View?) {
        // Drops the click when checkClickAtSameTime reports it, so none of the branches below run.
        if (checkClickAtSameTime())
            return
        super.onClick(v)
        when (v?.id) {
            R.id.btnMission -> {
                // Selects the member tab by clicking its entry, then pushes MemberActiveFragment
                // onto the first pager page, but only for a logged-in user.
                val mainActivity = (activity as MainActivity)
                mainActivity.llMemberInfo.performClick()
                ((mainActivity.mainFragmentPagerAdapter.getItem(0)) as MemberInfoFragment).also {
                    if (app.loginManager.isLogin)
                        it.add(MemberActiveFragment())
                }
            }
            R.id.ivRightButton1 -> {
                val subject = tvNotification?.text.toString()

                // This local variable shadows the field: the body is the title prefixed with
                // LanriVio_, a newline, then the stored share text.
                val shareText = "LanriVio_${tvNotification?.text}" + "\n" +
                        shareText
                shareTo(subject, shareText, getString(R.string.share_choser_title))
            }
            // Either reload control reruns the whole fetch from the arguments.
            R.id.img_reload, R.id.text_reload_description -> {
                updateDetail()
            }
        }
    }

    /**
     * Maps each request outcome to the content area. Success shows it, renders the data and stores
     * the share text. Null, network error and unlisted failure codes hide it. Codes 0401 and 0402
     * instead open a dialog whose single button sends the parent fragment back to its previous
     * screen.
     */
    private fun getDetail(id: Long){

        ApiCaller(NotificationDetail())
            .setRequest(NotificationDetail.Request(id))
            .dispatch(object : ApiCaller.Callback<NotificationDetail.Response>{
                override fun isSuccessful(response: NotificationDetail.Response) {
                    contentLayout?.visibility = View.VISIBLE
                    setContent(response.data)
                    shareText = response.data.shareText

                }

                override fun isNull() {
                    contentLayout?.visibility = View.GONE
                }

                override fun isNetworkError() {
                    contentLayout?.visibility = View.GONE
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    when(response.result) {
                        "0401", "0402" -> {
                            showDialog("", "活動內容不存在", object :
                                DialogButtonControl {
                                override val showPositiveButton: Boolean = true
                                override val positiveTitle: String = getString(R.string.back)
                                override val negativeTitle: String = ""
                                override val showNegativeButton: Boolean = false
                                override fun positiveClick(dialog: AlertDialog) {
                                    (parentFragment as BaseFragment).backToPrev()
                                }
                                override fun negativeClick(dialog: AlertDialog) { }
                            })
                        }
                        else -> {
                            contentLayout?.visibility = View.GONE
                        }
                    }

                }
            })
            .work(requireContext())
    }

    private fun setContent(detail: NotificationDetailInfo){
        // Stops when the fragment has no activity, before Glide is bound to this fragment and the
        // views are written.
        if (activity == null)
            return
        ivAd?.let { ivAd ->
            ivAd.visibility = View.VISIBLE
            Glide.with(this)
                .load(detail.imgUrl)
                .listener(object : RequestListener<Drawable?> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?,
                                              isFirstResource: Boolean): Boolean {
                        // The image is hidden on failure; returning false still lets Glide run its
                        // normal failure handling on the target.
                        ivAd.visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?,
                                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // Returning false leaves Glide to put the drawable into ivAd as usual.
                        return false
                    }
                })
                .apply(RequestOptions().centerInside())
                .into(ivAd)
        }

        tvNotification?.text = detail.text
        // Appends the group name in parentheses; for example, title T with group G becomes T(G).
        setTitleName += "(${detail.groupName})"
        tvTime?.text = detail.enabledAt
        // The mission button appears only when the detail links to an event.
        btnMission?.visibility = if (detail.toEvent) View.VISIBLE else View.GONE

        // The HTML body is loaded as UTF-8 text/html with no base URL and no history URL.
        webView?.loadDataWithBaseURL(null, detail.content, "text/html", "UTF-8", null)
    }



    /**
     * Sends body as plain text through the system chooser, with chooserTitle as its heading.
     */
    private fun shareTo(subject: String, body: String, chooserTitle:String) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain" // 要分享的內容的類型
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body) // 要分享的主體

        // 啟動分享意圖
        startActivity(Intent.createChooser(sharingIntent, chooserTitle))
    }

    /**
     * These are the argument keys: Bundle_Id holds a Long for the request and Bundle_Title a
     * String for the initial text.
     */
    companion object{
        const val Bundle_Id = "Bundle_Id"
        const val Bundle_Title = "Bundle_Title"
    }
}
