/*
 * Shows three tabs (member, all stores, one store) over a ViewPager, each page listing
 * notifications fetched from the server. Tabs and pages stay in step: a tab tap goes through
 * setSelectedItem to setCurrentPage, and a swipe calls setCurrentPage from the page listener.
 * getNotificationList resets to the first tab, calls the NotificationList API, splits the answer
 * by group name into three recycler adapters and installs them in a pager adapter. Any failure
 * swaps the pager for the reload layout, and a click on its image or text reaching onClick fetches
 * again. Tapping a list entry opens NotificationDetailFragment through the parent fragment.
 */
package com.lanrivio.memberapp.features.notification

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.NotificationPagerAdapter
import com.lanrivio.memberapp.adapters.NotificationRecyclerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.NotificationList
import com.lanrivio.memberapp.model.NotificationListInfo

class NotificationListFragment : HeaderBaseFragment(R.layout.fragment_notification) {

    override val initTitleName: String
        get() = "熱門活動"

    override val initShowBack: Boolean
        get() = false

    private val viewPager: ViewPager? by bindView(R.id.view_pager)

    private val gSelection: ConstraintLayout? by bindView(R.id.gSelection)
    private val itemMember: TextView? by bindView(R.id.itemMember)
    private val itemAllStore: TextView? by bindView(R.id.itemAllStore)
    private val itemOneStore: TextView? by bindView(R.id.itemOneStore)

    /**
     * Order matters: index 0, 1 and 2 must match the pager pages and the flags set in
     * setCurrentPage, or tabs and pages drift apart.
     */
    private val items: List<TextView?> by lazy { mutableListOf(itemMember, itemAllStore, itemOneStore) }
    private var selectIndex = 0

    private val internetError: ConstraintLayout? by bindView(R.id.internet_error_layout)
    private val imageReload: ImageView? by bindView(R.id.img_reload)
    private val textReload: TextView? by bindView(R.id.text_reload_description)

    override fun initView(view: View) {
        super.initView(view)
        // touch the reload views so their bindings are resolved
        imageReload
        textReload
        gSelection?.let {
            it.resizeByDisplayPercent(heightPercent = 5F)
        }

        // Starting on the member tab also moves the pager to page 0 through setCurrentPage.
        setSelectedItem(itemMember?.id)

        // Only the error layout is hidden here; the pager keeps its layout visibility until a
        // request finishes.
        internetError?.visibility = View.GONE

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // select tab when slide page
                setCurrentPage(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Any index outside 0..2 leaves all three tabs unselected while still being handed to the
     * pager.
     */
    fun setCurrentPage(index: Int) {
        selectIndex = index
        viewPager?.currentItem = index
        itemMember?.isSelected = index == 0
        itemAllStore?.isSelected = index == 1
        itemOneStore?.isSelected = index == 2
    }

    override fun initEvent() {
    }

    val itemClick = object : NotificationRecyclerAdapter.ItemClick {
        override fun onClick(itemInfo: NotificationListInfo.Data) {
            // When checkClickAtSameTime returns true the tap is dropped and no detail page opens.
            if (checkClickAtSameTime()) return
            showDetail(itemInfo.id)
        }
    }

    /**
     * The detail page reads the id under "Bundle_Id"; the cast throws if there is no parent
     * fragment or it is not a BaseFragment.
     */
    fun showDetail(id: Long) {
        val bundle = Bundle()
        bundle.putLong("Bundle_Id", id)

        val fragment = NotificationDetailFragment()
        fragment.arguments = bundle
        (parentFragment as BaseFragment).add(fragment)
    }

    override fun onClick(v: View?) {
        if (checkClickAtSameTime()) return

        // A click on one of the three tabs selects it; other views, such as the reload ones, find
        // no match here and fall through to the when below.
        v?.let { view ->
            items.find {
                it?.id == view.id
            }?.let {
                setSelectedItem(v.id)
            }
        }

        when (v?.id) {

            R.id.img_reload, R.id.text_reload_description -> {
                getNotificationList()
            }
        }
    }

    private fun setSelectedItem(textViewId: Int?) {
        items.forEachIndexed { index, textView ->
            textView?.isSelected = textView?.id == textViewId
            if (textView?.id == textViewId) setCurrentPage(index)
        }
    }

    /**
     * Returns the data of the first group whose name equals groupName; for groups "A" and "B",
     * asking for "C" gives an empty list, as does a matching group with null data.
     */
    private fun getGroupNameArray(dataList: List<NotificationListInfo>, groupName: String): List<NotificationListInfo.Data> {
        dataList.forEach { notification ->
            if (notification.groupName == groupName)
                return notification.data?.toMutableList() ?: mutableListOf()
        }

        return mutableListOf()
    }

    fun getNotificationList() {
        // reset display layout
        selectIndex = 0
        // A reload therefore always lands on the member page, whatever tab was showing.
        setCurrentPage(selectIndex)

        ApiCaller(NotificationList()).dispatch(object : ApiCaller.Callback<NotificationList.Response> {
            override fun isSuccessful(response: NotificationList.Response) {
                // A list page left before the answer has no context to build its adapters with
                context ?: return
                setInternetErrorLayoutVisible(false)

                // binding data
                val memberAdapter = NotificationRecyclerAdapter(context!!,
                        getGroupNameArray(response.data, this@NotificationListFragment.getString(R.string.notification_member)),
                        itemClick)
                val allStoreAdapter = NotificationRecyclerAdapter(context!!,
                        getGroupNameArray(response.data, this@NotificationListFragment.getString(R.string.notification_all_stores)),
                        itemClick)
                val oneStoreAdapter = NotificationRecyclerAdapter(context!!,
                        getGroupNameArray(response.data, this@NotificationListFragment.getString(R.string.notification_store)),
                        itemClick)
                // The adapter is set from the pager's message queue, and viewPager is read again
                // there.
                viewPager?.post {
                    viewPager?.adapter = NotificationPagerAdapter(mutableListOf(memberAdapter, allStoreAdapter, oneStoreAdapter))
                }
            }

            // A failed answer, a null answer and a network error all end the same way, with the
            // reload layout shown.
            override fun isFail(response: BaseApi.ApiResponse) {
                setInternetErrorLayoutVisible(true)
            }

            override fun isNull() {
                setInternetErrorLayoutVisible(true)
            }

            override fun isNetworkError() {
                setInternetErrorLayoutVisible(true)
            }
        }).work(requireContext())
    }

    /**
     * The error layout and the pager are always given opposite visibility, so exactly one of them
     * shows.
     */
    private fun setInternetErrorLayoutVisible(visible: Boolean) {
        internetError?.visibility = if (visible) View.VISIBLE else View.GONE
        viewPager?.visibility = if (visible) View.GONE else View.VISIBLE
    }
}
