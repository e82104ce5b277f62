/*
 * Drives the store-search screen through AppDriver against the MemberServerRule stub server. It
 * checks the nearby list's 5 km cut-off and order, the fall-back to all stores when location is
 * refused, the two-wheel city and district picker, keyword matching, and how a store closed today
 * is marked. Each test starts the app, taps the store tab and reaches a page fragment through
 * app.storePage, then reads rows with app.storeRows and app.storeNames. The picker helpers search
 * the open dialog's view tree, so turn, wheelLabels and submitPicker need the picker dialog to be
 * showing first.
 */
package com.lanrivio.memberapp.features.index

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class StoreSearchRulesTest {
    @get:Rule
    val memberServer = MemberServerRule()
    /**
     * Lazy, so the driver is built on first use inside a test body, after the rule has been
     * applied.
     */
    private val app by lazy { AppDriver(memberServer.server) }

    /**
     * Looks up a tab header in the store-search fragment's view; requireView throws if that
     * fragment has no view yet.
     */
    private fun tab(id: Int) = app.storeSearch().requireView().findViewById<TextView>(id)

    /**
     * Picks the row whose store-name text equals [name]; first throws NoSuchElementException when
     * no row matches, which fails the test.
     */
    private fun row(page: StoreSearchBaseFragment, name: String): View =
        app.storeRows(page).first { it.findViewById<TextView>(R.id.tvStoreName).text == name }

    /** Turns the picker's wheel [wheel] (0 city, 1 district) to [value], as a user's scroll does. */
    private fun turn(wheel: Int, value: Int) {
        // The pickers are collected depth first, and that order is what makes index 0 the city
        // wheel and index 1 the district wheel.
        val pickers = mutableListOf<NumberPicker>()
        fun walk(v: View) {
            if (v is NumberPicker) pickers += v
            else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        // The !! calls fail the test at once if no dialog is open.
        walk(app.dialog()!!.window!!.decorView)
        val p = pickers[wheel]
        val old = p.value
        // NumberPicker.setValue doesn't notify its OnValueChangeListener, so the next line calls
        // the listener the shadow recorded, passing the old and new values as a user's scroll
        // would.
        p.value = value
        // Without this call the page never reacts, for example by refilling the district wheel
        // that the label checks read after a city is turned.
        shadowOf(p).onValueChangeListener?.onValueChange(p, old, value)
    }

    /**
     * Same depth-first walk as turn, so the wheel indices mean the same thing in both helpers.
     */
    private fun wheelLabels(wheel: Int): List<String> {
        val pickers = mutableListOf<NumberPicker>()
        fun walk(v: View) {
            if (v is NumberPicker) pickers += v
            else if (v is android.view.ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(app.dialog()!!.window!!.decorView)
        // displayedValues holds the labels the user sees, not the numeric range; on a wheel with
        // no labels it is null and this line throws.
        return pickers[wheel].displayedValues.toList()
    }

    /**
     * Submits the open picker by tapping the first view, depth first, whose text equals 確定.
     */
    private fun submitPicker() = app.tap(findText(app.dialog()!!.window!!.decorView, "確定"))

    /**
     * Depth-first search that returns the first TextView, Button subclasses included, whose text
     * equals [text]; other leaf views give null.
     */
    private fun findText(v: View, text: String): View? = when (v) {
        is TextView -> v.takeIf { it.text == text }
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun nearbyKeepsStoresWithinFiveKilometresNearestFirst() {
        // between 信義 (about 1 km) and 民生 (about 2.5 km); 板橋 and 台中 lie beyond 5 km
        reportLocation(25.0400, 121.5600)
        // No permission handling follows, so the location reported just above feeds the nearby
        // page directly.
        app.start()
        app.tap(app.activity.llStoreSearch)
        val nearby = app.storePage<NearbyFragment>()
        // waitFor reports whether the condition came true, so asserting on it fails the test here
        // rather than comparing an empty list.
        assertTrue(app.waitFor { app.storeNames(nearby).isNotEmpty() })
        assertEquals(listOf("台北信義店", "台北民生店"), app.storeNames(nearby))
        val km = app.storeRows(nearby).map { it.findViewById<TextView>(R.id.tvKm).text.toString() }
        // Each label must be digits with at most two decimals and then " km", such as "1.02 km" or
        // "3 km"; the list itself is the failure message.
        assertTrue(km.toString(), km.all { Regex("""\d+(\.\d{1,2})? km""").matches(it) })
        // The strict comparison rules out ties, and the farther store must be within 5.0, so 1.0
        // and 2.5 pass while 5.01 would fail.
        assertTrue(km.map { it.removeSuffix(" km").toDouble() }.let { it[0] < it[1] && it[1] <= 5.0 })
        // the all-stores page orders every store by distance too
        app.tap(tab(R.id.itemAllStore))
        // The all-stores page keeps the two stores past 5 km that the nearby page dropped.
        assertEquals(listOf("台北信義店", "台北民生店", "新北板橋店", "台中公益店"), app.storeNames(app.storePage<AllStoreFragment>()))
    }

    @Test
    fun withoutLocationPermissionTheNearbyTabExplainsAndFallsBackToAllStores() {
        app.start()
        app.tap(app.activity.llStoreSearch)
        // the user refuses the location permission the store tab asks for
        val asked = shadowOf(app.activity).lastRequestedPermission
        // Exactly one permission is asked for: fine location.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // Answering the request directly stands in for the user's refusal; the one-element grant
        // array matches the single requested permission.
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        app.settle()
        val all = app.storePage<AllStoreFragment>()
        // A refusal moves the selection to the all-stores tab, which lists all four stores.
        assertTrue(tab(R.id.itemAllStore).isSelected)
        assertEquals(4, app.storeNames(all).size)

        // Tapping nearby again doesn't reopen the system request; the app shows its own dialog
        // that points to the settings.
        app.tap(tab(R.id.itemNearby))
        assertTrue(app.dialogText()!!.contains("請至 設定 > 應用程式資訊 >  開啟位置權限"))
        assertTrue(app.texts(app.dialog()!!.window!!.decorView).contains("定位權限已關閉"))
        // Confirming that dialog leaves the all-stores tab selected.
        app.tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(tab(R.id.itemAllStore).isSelected)
        assertEquals(4, app.storeNames(all).size)
        // With no location, the distance label is INVISIBLE and keeps its space in the layout,
        // rather than being GONE.
        assertEquals(View.INVISIBLE, app.storeRows(all)[0].findViewById<View>(R.id.tvKm).visibility)
    }

    @Test
    fun cityAndDistrictPickerFiltersWithAllZoneOnceAtEachLevel() {
        app.start()
        app.tap(app.activity.llStoreSearch)
        app.tap(tab(R.id.itemAllStore))
        val all = app.storePage<AllStoreFragment>()
        // Filtering is checked only once all four stores are on the page.
        assertTrue(app.waitFor { app.storeNames(all).size == 4 })
        val v = all.requireView()

        // Tapping the filter group opens the picker dialog.
        app.tap(v.findViewById(R.id.gAllStore))
        assertEquals(listOf("全區", "台北市", "新北市", "台中市"), wheelLabels(0))
        // City index 1 is 台北市; turning to it refills the district wheel with that city's
        // districts, headed by its own 全區.
        turn(0, 1)
        assertEquals(listOf("全區", "松山區", "信義區"), wheelLabels(1))
        // District index 2 is 信義區 in the labels just read.
        turn(1, 2)
        submitPicker()
        assertEquals(listOf("台北信義店"), app.storeNames(all))
        assertEquals("台北市", v.findViewById<TextView>(R.id.tvCity).text.toString())
        // The delete icon shows whenever a filter is active.
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.ivAllStoreDelete).visibility)

        // a city's "全區" keeps the whole city
        app.tap(v.findViewById(R.id.gAllStore))
        // District index 0 is the city's 全區.
        turn(1, 0)
        submitPicker()
        // Both Taipei stores stay, in the list's own order.
        assertEquals(listOf("台北民生店", "台北信義店"), app.storeNames(all))

        // the top "全區" clears the filter; the list holds "全區" once
        app.tap(v.findViewById(R.id.gAllStore))
        turn(0, 0)
        submitPicker()
        assertEquals(4, app.storeNames(all).size)
        // With no filter, the delete icon is GONE.
        assertEquals(View.GONE, v.findViewById<View>(R.id.ivAllStoreDelete).visibility)
        app.tap(v.findViewById(R.id.gAllStore))
        // Reopening after a clear must not add a second 全區 to the city wheel.
        assertEquals(1, wheelLabels(0).count { it == "全區" })
        // City index 2 is 新北市, which has a single district.
        turn(0, 2)
        assertEquals(listOf("全區", "板橋區"), wheelLabels(1))
        submitPicker()
        assertEquals(listOf("新北板橋店"), app.storeNames(all))
        // The delete icon clears the filter in one tap, with the same result as picking the top
        // 全區.
        app.tap(v.findViewById(R.id.ivAllStoreDelete))
        assertEquals(4, app.storeNames(all).size)
    }

    @Test
    fun keywordMatchesNameAddressOrMemoAsTyped() {
        // Puts a memo on seeded store index 3, so one search can match a memo alone; that store is
        // the one listed as 台中公益店.
        memberServer.server.state.seed.stores[3].o.addProperty("memo", "Drive-thru")
        app.start()
        app.tap(app.activity.llStoreSearch)
        app.tap(tab(R.id.itemKeyWord))
        val search = app.storePage<SearchFragment>()
        // The keyword page's adapter appears once its data has loaded.
        assertTrue(app.waitFor { search.adapter != null })
        val edit = search.requireView().findViewById<EditText>(R.id.edtKeyword)
        // Each search types the text and waits 300 ms, so a delayed search has run before the
        // names are read.
        fun find(text: String): List<String> { app.type(edit, text); app.settle(300); return app.storeNames(search) }
        assertEquals(listOf("新北板橋店"), find("板橋店"))
        assertEquals(listOf("台北信義店"), find("松仁路"))
        assertEquals(listOf("台北民生店"), find("捷運"))
        assertEquals(listOf("台中公益店"), find("Drive"))
        // Matching is case-sensitive: the lowercase keyword finds nothing.
        assertEquals(emptyList<String>(), find("drive"))
        assertEquals(listOf("台北民生店", "台北信義店"), find("台北"))
        // An empty keyword brings all four stores back into the adapter's data.
        find("")
        assertEquals(4, search.adapter!!.data.size)
    }

    @Test
    fun aStoreClosedTodayIsMarkedWithItsHours() {
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday.
        val today = LocalDate.now().dayOfWeek.value
        // Store index 3 gets today's weekday as its holiday, for example "3" on a Wednesday.
        memberServer.server.state.seed.stores[3].o.addProperty("publicHoliday", today.toString())
        // today % 7 + 1 is tomorrow's weekday and wraps Sunday round to Monday (7 % 7 + 1 = 1, 3 %
        // 7 + 1 = 4), so store index 2 has a holiday that is not today.
        memberServer.server.state.seed.stores[2].o.addProperty("publicHoliday", (today % 7 + 1).toString())
        app.start()
        app.tap(app.activity.llStoreSearch)
        app.tap(tab(R.id.itemAllStore))
        val all = app.storePage<AllStoreFragment>()
        assertTrue(app.waitFor { app.storeNames(all).size == 4 })

        val closed = row(all, "台中公益店").findViewById<TextView>(R.id.tvSelect)
        // A store closed today shows its select view with the closed label, disabled.
        assertEquals(View.VISIBLE, closed.visibility)
        assertEquals("店休", closed.text.toString())
        assertFalse(closed.isEnabled)
        // The store whose holiday falls tomorrow shows no select view at all.
        assertEquals(View.GONE, row(all, "新北板橋店").findViewById<View>(R.id.tvSelect).visibility)
        val banqiao = row(all, "新北板橋店")
        assertEquals("平07:00~20:00；假08:00~20:00", banqiao.findViewById<TextView>(R.id.tvTime).text.toString())
        assertEquals("(週三公休)", banqiao.findViewById<TextView>(R.id.tvMemo).text.toString())
        assertEquals(View.INVISIBLE, banqiao.findViewById<View>(R.id.ivFavorite).visibility)
        // a store whose holiday hours come as null shows no hours, as one whose hours are empty
        all.adapter!!.data.first { it.name == "新北板橋店" }.holidayStartTime = null
        // A change made to the adapter's data only reaches the rows after notifyDataSetChanged and
        // a settle.
        all.adapter!!.notifyDataSetChanged()
        app.settle()
        assertEquals("", row(all, "新北板橋店").findViewById<TextView>(R.id.tvTime).text.toString())
    }
}
