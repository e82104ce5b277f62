/*
 * Drives a pager of monthly bonus-history pages, one per date in titles, each page holding a list
 * fed by its own recycler adapter. Pages are built lazily by the pager. A reload tap on a page, or
 * an outside call to reloadPage, runs getPointAPI, which requests that month's history and pushes
 * the result into the page's adapter. Point totals from the most recent successful response are
 * kept on the pager adapter itself and shared by all pages. They are reported through the
 * UserBonus callback after every request, whether it succeeded or not.
 */
package com.lanrivio.memberapp.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.BonusHistory
import com.lanrivio.memberapp.features.memberinfo.MemberPointContentPageView
import com.lanrivio.memberapp.model.BonusHistoryInfo
import com.lanrivio.memberapp.util.DateUtil
import java.util.Date

class MemberPointPagerAdapter(
    private val titles: List<Date>,
    private val userBonus: UserBonus
) : PagerAdapter() {

    /**
     * Pages currently attached to the pager, keyed by position, so reloadPage can find a live
     * page; entries are dropped in destroyItem.
     */
    private val pages = LinkedHashMap<Int, MemberPointContentPageView>()
    /**
     * These totals are shared across all months and overwritten only on success, so a failed
     * request reports whatever the last successful month returned, or nulls before any success.
     */
    private var totalBonus: Int? = null
    private var nearlyExpiredBonus: Int? = null
    private var nearlyExpiredAt: String? = null
    /**
     * Built on the first instantiateItem because a Context is needed. Each position reuses the
     * same adapter, so a page recreated after destroyItem keeps its loaded rows.
     */
    private var adapters: List<MemberPointRecyclerAdapter>? = null

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (adapters == null) {
            adapters = getEmptyAdapters(container.context)
        }

        val adapter = adapters!![position]
        val view = MemberPointContentPageView(container.context, container, adapter)
        view.init()
        container.addView(view)
        // Both reload controls run the same fetch for this page's month.
        view.imgReload.setOnClickListener {
            getPointAPI(container.context, adapter, position, view)
        }
        view.textReload.setOnClickListener {
            getPointAPI(container.context, adapter, position, view)
        }
        pages[position] = view
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        if (pages.containsKey(position)) {
            pages.remove(position)
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean{
        return view == obj
    }

    override fun getCount(): Int{
        return titles.size
    }

    override fun getPageTitle(position: Int): CharSequence{
        return DateUtil.getString(titles[position], DateUtil.DateEnum.DM) + "月"
    }

    /**
     * Does nothing when position is null or its page is not currently attached; the context comes
     * from the page's parent container.
     */
    fun reloadPage(position: Int?) {
        if (position == null) return
       val page =  pages[position]
        page?.let {
            val parentView = page.parent as ViewGroup
            val context = parentView.context
            this.getPointAPI(context, this.adapters!![position], position, page)
        }
    }

    fun getPointAPI(context: Context, adapter: MemberPointRecyclerAdapter, position: Int, view: MemberPointContentPageView) {
        // The month sent to the API is the title date formatted with the DM1 pattern, while
        // getPageTitle uses DM.
        val ym = DateUtil.getString(titles[position],  DateUtil.DateEnum.DM1)
        ApiCaller(BonusHistory())
            .setRequest(BonusHistory.Request(ym)).dispatch(object : ApiCaller.Callback<BonusHistory.Response> {
                override fun isSuccessful(response: BonusHistory.Response) {
                    totalBonus = response.totalBonus
                    nearlyExpiredBonus = response.nearlyExpiredBonus
                    nearlyExpiredAt = response.nearlyExpiredAt

                    // Newest entries come first; a null data list clears the page to empty rows.
                    val data = response.data
                        ?.sortedByDescending { it.consumedAt }
                        ?: emptyList<BonusHistoryInfo>()

                    userBonus.getBonus(totalBonus, nearlyExpiredBonus, nearlyExpiredAt)
                    adapter.itemInfoList =  data
                    view.networkErrorShow(false)
                    adapter.notifyDataSetChanged()
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    userBonus.getBonus(totalBonus, nearlyExpiredBonus, nearlyExpiredAt)
                    view.networkErrorShow(true)
                }

                override fun isNull() {
                    userBonus.getBonus(totalBonus, nearlyExpiredBonus, nearlyExpiredAt)
                    view.networkErrorShow(true)
                }

                override fun isNetworkError() {
                    userBonus.getBonus(totalBonus, nearlyExpiredBonus, nearlyExpiredAt)
                    view.networkErrorShow(true)
                }

            }).work(context)
    }

    /**
     * Creates six empty adapters, one for each position 0 through 5.
     */
    fun getEmptyAdapters(context: Context): List<MemberPointRecyclerAdapter> {
        val adapters = mutableListOf<MemberPointRecyclerAdapter>()
        for (i in 0..5) {
            adapters.add(MemberPointRecyclerAdapter(context, mutableListOf<BonusHistoryInfo>()))
        }
        return adapters
    }

    interface UserBonus{
        fun getBonus(totalBonus: Int?, nearlyExpiredBonus: Int?, nearlyExpiredAt: String?)
    }
}
