package com.lanrivio.memberapp.features.order

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.index.StoreSearchFragment
import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/** The way into an order, as the user goes: Order tab, order setting, menu, item, cart. */
class OrderScreens(private val app: AppDriver, private val rule: MemberServerRule) {

    /** The server's clock on a weekday morning, when the stores take orders. */
    fun weekdayMorning() {
        val day = LocalDateTime.now().with(TemporalAdjusters.next(java.time.DayOfWeek.TUESDAY)).withHour(10).withMinute(0)
        rule.server.clock = Clock.fixed(day.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault())
    }

    fun layout(root: View) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    /** A view of the dialog on top, and whether it shows there. */
    fun dialogView(id: Int): View = app.dialog()!!.findViewById(id)
    fun shownIn(id: Int) = dialogView(id).visibility == View.VISIBLE

    fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    fun text(root: View, text: String): TextView? =
        all(root).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.toString() == text }

    /** Taps the shown text [text], or the nearest of its parents that answers taps. */
    fun tapText(root: View, text: String) {
        layout(root)
        var v: View = requireNotNull(text(root, text)) { "no \"$text\" on the screen" }
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        app.tap(v)
    }

    /** Order tab → 外帶 → order setting with the store and the first pickup time → menu. */
    fun toMenu(storeName: String = "台北民生店"): OrderMenuFragment {
        app.tap(app.activity.llOrder)
        val select = requireNotNull(app.shown<OrderSelectFragment>()) { "no 我要點餐 page" }
        app.tap(select.view!!.findViewById(R.id.imageView_outside))
        val setting = requireNotNull(app.shown<OrderSettingFragment>()) { "no order setting page" }
        app.tap(setting.view!!.findViewById(R.id.gSetStore))
        val search = requireNotNull(app.shown<OrderFragment>()!!.childFragmentManager.fragments
            .filterIsInstance<StoreSearchFragment>().lastOrNull()) { "no store search page" }
        app.settle()
        layout(search.view!!)
        val row = all(search.view!!).filterIsInstance<TextView>().first { it.text.toString() == storeName }
        var holder: View = row
        while (holder.findViewById<View>(R.id.tvSelect) == null) holder = holder.parent as View
        app.tap(holder.findViewById(R.id.tvSelect))
        check(app.waitFor { app.shown<OrderSettingFragment>() != null }) { "store choice did not return: ${app.dialogText()}" }
        app.settle()
        pickFirstTime(setting)
        app.tap(setting.view!!.findViewById(R.id.tvStartOrder))
        check(app.waitFor { app.shown<OrderMenuFragment>() != null }) { "no menu: ${app.dialogText()}" }
        app.settle()
        return app.shown<OrderMenuFragment>()!!
    }

    /** The order setting's pickup time: the first one the picker offers. */
    fun pickFirstTime(setting: OrderSettingFragment) {
        app.tap(setting.view!!.findViewById(R.id.gSetTime))
        val picker = requireNotNull(app.dialog()) { "no pickup time picker: ${app.dialogText()}" }
        tapText(picker.window!!.decorView, app.activity.getString(R.string.make_sure))
    }

    /** On the menu: the category tab [tab], then the item [name] into its item page. */
    fun openItem(menu: OrderMenuFragment, tab: Int, name: String): OrderItemFragment {
        menu.view!!.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp).currentItem = tab
        app.settle(300)
        tapText(menu.view!!, name)
        return requireNotNull(app.shown<OrderItemFragment>()) { "no item page for $name" }
    }

    /** Adds the item page's choice to the cart; back on the menu. */
    fun addToCart(item: OrderItemFragment) {
        app.tap(item.view!!.findViewById(R.id.gAddCart))
        check(app.waitFor { app.shown<OrderMenuFragment>() != null }) { "adding to the cart did not return to the menu" }
    }

    /** The menu's cart button into the cart. */
    fun toCart(menu: OrderMenuFragment): CartFragment {
        app.tap(menu.view!!.findViewById(R.id.gCheckCart))
        check(app.waitFor { app.shown<CartFragment>() != null }) { "no cart" }
        app.settle()
        return app.shown<CartFragment>()!!
    }
}
