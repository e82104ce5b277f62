/*
 * Lists point rules read from a JSON asset. The file is parsed with Gson into a list of string
 * maps, and that list is handed to PointDescriptionRecyclerAdapter on a vertical RecyclerView. Any
 * read or parse failure is only logged and no adapter is set.
 */
package com.lanrivio.memberapp.features.setting

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.adapters.PointDescriptionRecyclerAdapter
import com.lanrivio.memberapp.data.ConstantValue

class PointDescriptionFragment : HeaderBaseFragment(R.layout.fragment_recycler_view) {

    override val initTitleName: String = ConstantValue.SETTING_POINT_DESCRIPTION
    override val initShowBack: Boolean = true

    private val recyclerView: RecyclerView? by bindView(R.id.recycler_view)

    override fun initView(view: View) {
        super.initView(view)
        recyclerView?.layoutManager = LinearLayoutManager(context)

        try {
            val text = context!!.assets.open("point_description.json")
                .bufferedReader().use { it.readText() }
            // TypeToken keeps the generic type, so Gson builds an ArrayList of HashMaps of
            // strings. Each element of the JSON array must be an object with string values.
            val type = object: TypeToken<ArrayList<HashMap<String, String>>>() {}.type
            val json = Gson().fromJson<ArrayList<HashMap<String, String>>>(text, type)
            // If the view is not bound, return without setting an adapter.
            recyclerView ?: return
            recyclerView!!.adapter = PointDescriptionRecyclerAdapter(activity!!, json)
        } catch (e: Exception) {
            Log.d(TAG, e.toString())
        }
    }

    override fun initEvent() {

    }
}
