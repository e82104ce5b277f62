/*
 * Filters the store list by an address keyword while the user types. Location updates reapply the
 * current keyword so the list follows both inputs.
 */
package com.lanrivio.memberapp.features.index

import android.location.Location
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.lanrivio.memberapp.R

class SearchFragment : StoreSearchBaseFragment(R.layout.fragment_search, R.id.rvStore) {


    private val gSearch: LinearLayout? by bindView(R.id.gSearch)
    private val edtKeyword: EditText? by bindView(R.id.edtKeyword)

    override fun initEvent() {
        // The watcher is attached here, so filtering begins only after initEvent runs.
        edtKeyword?.addTextChangedListener(keywordTextWatcher)
    }

    private val keywordTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // A null Editable is ignored; an empty one still filters with an empty string.
            val s = s ?: return
            adapter?.updateByAddress(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    override fun onClick(v: View?) {
    }

    override fun setLocation(location: Location?) {
        super.setLocation(location)
        // Reapplies the keyword already typed after the base class handles the new location.
        adapter?.updateByAddress(edtKeyword?.text.toString())
    }
}
