package com.lanrivio.memberapp.features.order

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.index.StoreSearchFragment
import stubserver.s
import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId

/** Steps of the order area's job tests: from the order tab through order setting to the menu. */

/** Sets the server's clock to today at [hour]:[minute] (a time the seed's stores keep open at 10:00). */
fun AppDriver.serverTime(hour: Int, minute: Int = 0) {
    val zone = ZoneId.systemDefault()
    server.clock = Clock.fixed(LocalDate.now(zone).atTime(hour, minute).atZone(zone).toInstant(), zone)
}

/** Every view under [root] (itself included) that is shown. */
fun shownViews(root: View): List<View> =
    if (!root.isShown) emptyList()
    else listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { shownViews(root.getChildAt(it)) } else emptyList()

/** The shown TextView under [root] whose text is [text]. */
fun AppDriver.viewWithText(text: String, root: View = activity.window.decorView): TextView? =
    shownViews(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

/** Taps a button of the app's own dialog (MaterialDialogBuilder): R.id.tvPositive or R.id.tvNegative. */
fun AppDriver.tapMaterialDialog(id: Int = R.id.tvPositive) {
    tap(requireNotNull(dialog()) { "no dialog shows" }.findViewById(id))
}

/** Logs a new member of [level] in and opens the order tab's order setting page. */
fun AppDriver.openOrderSetting(mobile: String = "0911222333", level: String = "20"): OrderSettingFragment {
    member(mobile, "abc123", level)
    start()
    logIn(mobile, "abc123")
    tap(activity.llOrder)
    val select = requireNotNull(shown<OrderSelectFragment>()) { "the order tab shows no 我要點餐 page" }
    tap(select.requireView().findViewById(R.id.imageView_outside))
    return requireNotNull(shown<OrderSettingFragment>()) { "no order setting page: ${dialogText()}" }
}

/** Picks [storeName] through store search in order mode ("選取"). */
fun AppDriver.pickStore(storeName: String) {
    val setting = shown<OrderSettingFragment>()!!
    tap(setting.requireView().findViewById(R.id.gSetStore))
    val search = orderStoreSearch()
    check(waitFor { rowOf(search.requireView(), storeName) != null }) { "store search lists no $storeName" }
    val row = rowOf(search.requireView(), storeName)!!
    tap(shownViews(row).first { it.id == R.id.tvSelect })
    check(waitFor { shown<OrderSettingFragment>() != null }) { "選取 did not return to order setting" }
}

/** The store search page the order tab opened (the store tab has one of its own). */
fun AppDriver.orderStoreSearch(): StoreSearchFragment = requireNotNull(fragments(activity.supportFragmentManager)
    .filterIsInstance<StoreSearchFragment>().lastOrNull { it.isAdded && !it.isHidden && it.parentFragment is OrderFragment }) { "no store search page" }

private fun rowOf(root: View, storeName: String): View? {
    var v: View? = shownViews(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == storeName } ?: return null
    while (v != null && shownViews(v).none { it.id == R.id.tvSelect }) v = v.parent as? View
    return v
}

/** Opens the pickup time picker and takes its first hour and minute. */
fun AppDriver.pickFirstTime() {
    val setting = shown<OrderSettingFragment>()!!
    tap(setting.requireView().findViewById(R.id.gSetTime))
    val picker = requireNotNull(dialog()?.takeIf { viewWithText("取餐時間", it.window!!.decorView) != null }) { "no time picker: ${dialogText()}" }
    val submit = viewWithText(activity.getString(R.string.make_sure), picker.window!!.decorView)
    tap(submit)
}

/** From a fresh start: order setting, [storeName], first pickup time, 開始點餐; ends on the menu. */
fun AppDriver.openMenu(storeName: String = "台北民生店", level: String = "20", tickets: List<String> = emptyList()): OrderMenuFragment {
    serverTime(10)
    openOrderSetting(level = level)
    tickets.forEach { giveTicket("0911222333", it) }
    pickStore(storeName)
    pickFirstTime()
    tap(shown<OrderSettingFragment>()!!.requireView().findViewById(R.id.tvStartOrder))
    check(waitFor { shown<OrderMenuFragment>() != null }) { "開始點餐 did not open the menu: ${dialogText()}" }
    settle()
    return shown<OrderMenuFragment>()!!
}

/** Taps the menu's tab named [name]. */
fun AppDriver.showTab(name: String) {
    val tl = requireNotNull(shown<OrderMenuFragment>()?.getTabLayout()) { "no menu shows" }
    val tab = (0 until tl.tabCount).map { tl.getTabAt(it)!! }
        .first { it.customView?.findViewById<TextView>(R.id.tvTab)?.text.toString() == name }
    tap(tab.view)
}

/** The menu row (R.id.gItem) of the product named [name] on the shown page. */
fun AppDriver.menuRow(name: String): View {
    var v: View? = requireNotNull(viewWithText(name, shown<OrderMenuFragment>()!!.requireView())) { "the menu shows no $name" }
    while (v!!.id != R.id.gItem) v = v.parent as View
    return v
}

/** Taps the menu row [name]; ends on its item page. */
fun AppDriver.openItem(name: String): OrderItemFragment {
    tap(menuRow(name))
    return requireNotNull(shown<OrderItemFragment>()) { "$name opened no item page: ${dialogText()}" }
}

/** The item page's option sections titled [section] (a topping has a section of its own). */
fun AppDriver.sections(section: String): List<com.lanrivio.memberapp.components.OrderSelectionView> =
    shownViews(shown<OrderItemFragment>()!!.requireView()).filterIsInstance<com.lanrivio.memberapp.components.OrderSelectionView>()
        .filter { it.title == section }

/** The item page's first option section titled [section]. */
fun AppDriver.section(section: String): com.lanrivio.memberapp.components.OrderSelectionView = sections(section).first()

/** Taps the radio button of [option] in the item page's sections titled [section]. */
fun AppDriver.choose(section: String, option: String) {
    val label = requireNotNull(sections(section).firstNotNullOfOrNull { viewWithText(option, it) }) { "$section has no $option" }
    tap((label.parent as ViewGroup).getChildAt(0))
}

/** The options ticked in the item page's sections titled [section]. */
fun AppDriver.ticked(section: String): List<String> = sections(section).mapNotNull { it.getCheckedInfo()?.name }

/** A text of the shown item page (tvTotalPrice, tvAddCart...). */
fun AppDriver.itemText(id: Int): String = shown<OrderItemFragment>()!!.requireView().findViewById<TextView>(id).text.toString()

/** Opens item [name] from the shown menu tab, sets [quantity] with its + and saves it to the cart. */
fun AppDriver.addToCart(name: String, quantity: Int = 1) {
    val item = openItem(name).requireView()
    repeat(quantity - 1) { tap(item.findViewById(R.id.ivPlus), 100) }
    tap(item.findViewById(R.id.gAddCart))
}

/** The shown cart's rows (item_cart_order views). */
fun AppDriver.cartRows(): List<View> = (shown<CartFragment>()!!.requireView().findViewById<ViewGroup>(R.id.order_cart))
    .let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) } }

/** A text of the shown cart. */
fun AppDriver.cartText(id: Int): String = shown<CartFragment>()!!.requireView().findViewById<TextView>(id).text.toString()

/** Gives the member a ticket of the seed's coupon [code], as the server holds one after an exchange. */
fun AppDriver.giveTicket(mobile: String, code: String): stubserver.Ticket = synchronized(server.state) {
    val st = server.state
    val coupon = st.seed.coupons.first { it.s("code") == code }
    stubserver.Ticket(st.nextId(), st.ticketCode(), coupon, st.now(), st.today(), st.today().plusDays(30))
        .also { st.memberByMobile(mobile)!!.tickets += it }
}
