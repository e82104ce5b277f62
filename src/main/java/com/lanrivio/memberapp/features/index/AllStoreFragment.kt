/*
 * Lets the user filter the store list by city and district with a two-level picker. setStoreData
 * rebuilds the picker choices from the loaded stores. The selection listener writes the chosen
 * city and district into tvCity and tvDistrict and filters the adapter with them, while
 * showAllStore clears the filter. setLocation reapplies whatever filter the two text views hold.
 * optionOne and optionTwo are index-aligned, so optionTwo[i] holds the districts of the city at
 * optionOne[i].
 */
package com.lanrivio.memberapp.features.index

import android.app.Activity
import android.location.Location
import android.os.Handler
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.StoreList

class AllStoreFragment : StoreSearchBaseFragment(R.layout.fragment_all_store, R.id.rvStore) {
    /**
     * Set at the end of initView; setLocation checks it together with isAdded before running
     * update at once.
     */
    private var isInitView = false
    private val gAllStore: LinearLayout? by bindView(R.id.gAllStore)
    private val ivAllStoreDelete: ImageView? by bindView(R.id.ivAllStoreDelete)
    private val tvCity: TextView? by bindView(R.id.tvCity, false)
    private val tvDistrict: TextView? by bindView(R.id.tvDistrict, false)


    override fun initView(view: View) {
        super.initView(view)
        // Each bare access calls the property's delegate getter, and the returned values are
        // discarded.
        gAllStore
        ivAllStoreDelete
        isInitView = true
    }

    private val optionOne: MutableList<String> = mutableListOf()
    private val optionTwo: MutableList<MutableList<String>> = mutableListOf()
    /**
     * options1 indexes optionOne and options2 indexes optionTwo[options1]. For example, options1 =
     * 1 and options2 = 2 set the city to optionOne[1] and the district to optionTwo[1][2]. Index 0
     * of a city's list is that city's own "all zone" entry, and it is passed on as district text
     * like any other.
     */
    private val onOptionsSelectListener = OnOptionsSelectListener { options1, options2, _, _ ->
        if (optionOne[options1] == (app.getString(R.string.all_zone))) {
            showAllStore()
        } else {

            tvCity?.text = optionOne[options1]
            tvDistrict?.text = optionTwo[options1][options2]
            // The filter is read back from the text views, so update() can repeat the same filter
            // later.
            adapter?.updateByDistrict(tvCity?.text.toString(), tvDistrict?.text.toString())

            ivAllStoreDelete?.visibility = VISIBLE
        }
    }

    /**
     * Shows the unfiltered list and resets the labels and delete icon to the "all zone" state that
     * update() tests for.
     */
    private fun showAllStore() {
        adapter?.showAll()
        tvCity?.text = app.getString(R.string.all_zone)
        tvDistrict?.text = ""
        ivAllStoreDelete?.visibility = GONE
    }

    /**
     * Built on first use, which is either the first tap on gAllStore or the first setPicker call
     * in setStoreData.
     */
    private val optionsPickerView: OptionsPickerView<String> by lazy {
        getOptionPicker(app.getString(R.string.chose_location), onOptionsSelectListener)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            gAllStore?.id -> {
                optionsPickerView.show()
            }
            ivAllStoreDelete?.id -> {
                showAllStore()
            }
        }
    }

    override fun setStoreData(data: List<StoreList.Data>, emptyHeight: Int, activity: Activity) {
        super.setStoreData(data, emptyHeight, activity)
        // Rebuilt on every load, so each level has its "all zone" choice once
        optionOne.clear()
        optionTwo.clear()
        // The first entry of each level is the "all zone" choice
        optionOne.add(app.getString(R.string.all_zone))
        optionTwo.add(mutableListOf())
        optionTwo[0].add(app.getString(R.string.all_zone))
        // Example: stores (A, X), (A, Y) and (B, X) give optionOne [all, A, B] and optionTwo
        // [[all], [all, X, Y], [all, X]].
        data.forEach {
            // The first new city takes index 1, and its districts go into optionTwo[1] after that
            // list's own "all zone" entry. A store without a city is left out of the picker.
            var indexOfOptionOne: Int = optionOne.indexOf(it.city)
            if (indexOfOptionOne < 0) {
                it.city?.let { optionOne.add(it) } ?: return@forEach
                indexOfOptionOne = optionOne.size - 1
                optionTwo.add(mutableListOf())
                optionTwo[indexOfOptionOne].add(app.getString(R.string.all_zone))
            }
            // A district already listed is skipped. A null district passes this check but is
            // dropped by the let below.
            if (optionTwo[indexOfOptionOne].contains(it.district).not())
                it.district?.let { district -> optionTwo[indexOfOptionOne].add(district) }
        }
        // Passed only after both lists are complete, so the picker's two levels line up by index.
        optionsPickerView.setPicker(optionOne, optionTwo)
    }

    override fun setLocation(location: Location?) {
        super.setLocation(location)

        if (isAdded && isInitView) {
            update()
        } else {
            // If the fragment is not yet ready, update runs once after 500 ms without checking
            // readiness again.
            Handler().postDelayed({ update() }, 500)
        }
    }

    /**
     * The city label decides the case: "all zone" shows every store, and anything else filters by
     * the labels' current text.
     */
    private fun update() {
        if (tvCity?.text == app.getString(
                R.string.all_zone
            )
        ) {
            showAllStore()
        } else {
            adapter?.updateByDistrict(
                tvCity?.text.toString(),
                tvDistrict?.text.toString()
            )
        }
    }

    override fun initEvent() {
    }
}
