/*
 * Covers the store-search tab and the order store picker. It uses a simulated GPS position and
 * helpers that read the store rows a search page shows. The first test checks nearby stores, the
 * favourites tab's login prompt, and starring stores from the all-stores list, both on the server
 * and in the favourites order, including after the app starts again. The other two close the
 * activity, once on the store tab and once just after the order picker opens. The second expects
 * location updates to be removed; the third runs on and ends without an assertion.
 */
package com.lanrivio.memberapp.features.index

import android.Manifest
import android.content.Context
import android.location.Location
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.main.startShell
import com.lanrivio.memberapp.features.order.OrderSelectFragment
import com.lanrivio.memberapp.features.order.OrderSettingFragment
import com.lanrivio.memberapp.features.order.orderStoreSearch
import com.lanrivio.memberapp.features.order.serverTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Where the phone is: beside 台北民生店 (A001); 台北信義店 is about 3.5 km off, 新北板橋店 about 8 km. */
fun reportLocation(lat: Double = 25.0580, lng: Double = 121.5440) {
    val app = RuntimeEnvironment.getApplication()
    // Location permission is granted before the location is simulated, so the app can read it.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // The fix carries the current time as its timestamp.
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis()
    })
}

/** The store rows a store-search page shows, top to bottom. */
fun AppDriver.storeRows(page: StoreSearchBaseFragment): List<View> {
    val rv = page.requireView().findViewById<RecyclerView>(page.recyclerViewId)
    // Keeps only children holding a store name view; children without one are dropped.
    return (0 until rv.childCount).map { rv.getChildAt(it) }.filter { it.findViewById<View>(R.id.tvStoreName) != null }
}

fun AppDriver.storeNames(page: StoreSearchBaseFragment): List<String> =
    storeRows(page).map { it.findViewById<TextView>(R.id.tvStoreName).text.toString() }

/**
 * Takes the last added fragment of that type, so a page replaced or created again is read from its
 * newest instance.
 */
inline fun <reified T : StoreSearchBaseFragment> AppDriver.storePage(): T =
    fragments(activity.supportFragmentManager).filterIsInstance<T>().last { it.isAdded }

fun AppDriver.storeSearch(): StoreSearchFragment =
    fragments(activity.supportFragmentManager).filterIsInstance<StoreSearchFragment>().last { it.isAdded }

@RunWith(RobolectricTestRunner::class)
class StoreSearchJobTest {
    @get:Rule
    val memberServer = MemberServerRule()
    private val app by lazy { AppDriver(memberServer.server) }

    @Test
    fun storeTabShowsNearbyStoresThenFavouritesFollowTheStar() {
        app.member("0912345678", "abc123")
        reportLocation()
        app.start()

        app.tap(app.activity.llStoreSearch)
        // Nearby stores load after the location arrives, so the test waits for rows.
        assertTrue(app.waitFor { app.storeNames(app.storePage<NearbyFragment>()).isNotEmpty() })
        val search = app.storeSearch()
        assertTrue(search.requireView().findViewById<View>(R.id.itemNearby).isSelected)
        // Only the two Taipei stores are listed; 新北板橋店, about 8 km away, is left out.
        assertEquals(listOf("台北民生店", "台北信義店"), app.storeNames(app.storePage<NearbyFragment>()))

        // logged out, the favourites tab asks to log in and leads to the member tab
        app.tap(search.requireView().findViewById(R.id.itemFavoriteStore))
        val favourites = app.storePage<FavoriteStoreFragment>()
        val prompt = favourites.requireView().findViewById<TextView>(R.id.text_reload_description)
        assertEquals("登入會員以開啟常用分店功能", prompt.text.toString())
        app.tap(prompt)
        // Tapping the prompt switches the main pager to item 0, the member tab.
        assertEquals(0, app.activity.vpMain.currentItem)

        app.logIn("0912345678", "abc123")
        app.tap(app.activity.llStoreSearch)
        app.tap(search.requireView().findViewById(R.id.itemAllStore))
        val all = app.storePage<AllStoreFragment>()
        val banqiao = app.storeRows(all).first { it.findViewById<TextView>(R.id.tvStoreName).text == "新北板橋店" }
        assertEquals(View.VISIBLE, banqiao.findViewById<View>(R.id.ivFavorite).visibility)
        app.tap(banqiao.findViewById(R.id.ivFavorite))
        // Starring the store stores its code on the server's member record.
        assertEquals(listOf("A003"), memberServer.server.state.memberByMobile("0912345678")!!.favStores)

        app.tap(search.requireView().findViewById(R.id.itemFavoriteStore))
        assertEquals(listOf("新北板橋店"), app.storeNames(favourites))
        assertTrue(MyApp.instance.loginManager.isLogin)

        // the newest favourite lists first, and still does when the app loads the stores again
        app.tap(search.requireView().findViewById(R.id.itemAllStore))
        app.tap(app.storeRows(all).first { it.findViewById<TextView>(R.id.tvStoreName).text == "台北信義店" }.findViewById(R.id.ivFavorite))
        app.tap(search.requireView().findViewById(R.id.itemFavoriteStore))
        // The store starred later lists first.
        assertEquals(listOf("台北信義店", "新北板橋店"), app.storeNames(favourites))
        // Starting the app again makes it load the favourites anew, and the wait below checks the
        // order survives that reload.
        app.start()
        app.tap(app.activity.llStoreSearch)
        app.tap(app.storeSearch().requireView().findViewById(R.id.itemFavoriteStore))
        val names = { app.storeNames(app.storePage<FavoriteStoreFragment>()) }
        assertTrue(names().toString(), app.waitFor { names() == listOf("台北信義店", "新北板橋店") })
    }

    @Test
    fun closingTheAppOnTheStoreTabEndsItsLocationUpdates() {
        reportLocation()
        val main = app.startShell()
        app.tap(app.activity.llStoreSearch)
        // the user allows location in the system dialog the store tab asked with
        app.storeSearch().onRequestPermissionsResult(1911, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        val lm = MyApp.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The permission callback is invoked directly with a grant, and it registers a listener
        // for location updates.
        assertTrue(shadowOf(lm).locationUpdateListeners.isNotEmpty())
        main.pause().stop().destroy()
        // Destroying the activity removes every update listener.
        assertTrue(shadowOf(lm).locationUpdateListeners.isEmpty())
    }

    @Test
    fun closingTheAppJustAfterOpeningTheOrderStorePickerIsQuiet() {
        app.member("0912345679", "abc123", "20")
        // Sets the server's time with 10, so that the order pages can open.
        app.serverTime(10)
        val main = app.startShell()
        app.logIn("0912345679", "abc123")
        app.tap(app.activity.llOrder)
        app.tap(app.shown<OrderSelectFragment>()!!.requireView().findViewById(R.id.imageView_outside))
        // Opens the order store picker, passing 100 as settleMillis so the test moves on before
        // the picker's half-second start of location updates.
        app.tap(app.shown<OrderSettingFragment>()!!.requireView().findViewById(R.id.gSetStore), settleMillis = 100)
        assertTrue(app.orderStoreSearch().isAdded)
        main.pause().stop().destroy()
        // The test runs the looper past that start after the destroy and passes if nothing throws.
        app.settle()   // past the picker's half-second start of location updates
    }
}
