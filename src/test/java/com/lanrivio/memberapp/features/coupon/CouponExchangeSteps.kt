/*
 * Holds the driver extensions the coupon tests share. These read the rows of the catalogue page
 * now in view, find a row by coupon name, read and tap the app's current alert dialog, and take a
 * new member with a given point balance all the way to the loaded exchange catalogue. Row lookups
 * see only the views the RecyclerView has laid out. A name that is not among them makes couponRow
 * throw.
 */
package com.lanrivio.memberapp.features.coupon

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.lanrivio.memberapp.AppDriver
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MemberServerRule
import com.lanrivio.memberapp.features.memberinfo.MemberCouponFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rows the catalogue page on screen shows. */
fun AppDriver.couponRows(page: CouponFragment): List<View> {
    val vp = page.requireView().findViewById<ViewPager>(R.id.view_pager)
    // ViewPager keeps its page views in no fixed order but lays each at position × width, so the
    // page in view is the child whose left edge equals currentItem × width.
    val current = (0 until vp.childCount).map { vp.getChildAt(it) }.first { it.left == vp.currentItem * vp.width }
    val rv = current.findRecycler()
    return (0 until rv.childCount).map { rv.getChildAt(it) }
}

/**
 * A depth-first search. Leaves that are not ViewGroups, and branches holding no RecyclerView,
 * throw inside runCatching and are skipped. firstNotNullOf throws if no RecyclerView exists
 * anywhere under the view.
 */
fun View.findRecycler(): RecyclerView = if (this is RecyclerView) this else
    (0 until (this as android.view.ViewGroup).childCount).firstNotNullOf { runCatching { getChildAt(it).findRecycler() }.getOrNull() }

fun AppDriver.couponRow(page: CouponFragment, name: String): View =
    couponRows(page).first { it.findViewById<TextView>(R.id.name).text == name }

/** The app's own dialog on top (the api calls' loading dialogs come and go beside it). */
fun AppDriver.alert(): androidx.appcompat.app.AlertDialog? = org.robolectric.shadows.ShadowDialog.getShownDialogs()
    .filterIsInstance<androidx.appcompat.app.AlertDialog>().lastOrNull { it.isShowing }

fun AppDriver.alertText(): String? = alert()?.let { textOf(it) }

/**
 * Fails with "no dialog shows" when no alert is up, rather than tapping nothing.
 */
fun AppDriver.tapAlert(which: Int) = tap(requireNotNull(alert()) { "no dialog shows" }.getButton(which))

/** A 饗樂 member with [points] points, logged in on the member home, then on the exchange page. */
fun AppDriver.openExchange(mobile: String, points: Int): CouponFragment {
    val m = member(mobile, "abc123", level = "20")
    // Points are added under the state's lock, the same lock the tests take when they change
    // server state.
    synchronized(server.state) { server.state.addPoints(m, "消費", "測試", points) }
    start()
    val home = logIn(mobile, "abc123")
    tap(home.gPointChange)
    // On timeout, the failure message carries whatever dialog text is showing, such as a login or
    // network error.
    check(waitFor { shown<CouponFragment>()?.let { couponRows(it).isNotEmpty() } == true }) { "no coupon catalogue: ${dialogText()}" }
    return shown<CouponFragment>()!!
}
