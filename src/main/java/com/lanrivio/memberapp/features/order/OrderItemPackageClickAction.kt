/*
 * Fills an argument Bundle for the package option screen from the selection view, the fragment's
 * title, the delete flag and the detail items. The keys are literal strings, so the receiving
 * screen must read exactly these names.
 */
package com.lanrivio.memberapp.features.order

import android.os.Bundle

import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.components.OrderSelectionView

internal class OrderItemPackageClickAction(
    private val view: OrderSelectionView,
    private val fragment: OrderItemFragment,
    private val isShowDelete: Boolean,
    private val detail: List<MenuList.DetailItem>
) : (Bundle) -> Unit {
    override fun invoke(args: Bundle) {
        args.putInt("key_option_type", view.detailInfo.optionId)
        args.putString("key_main_title", fragment.setTitleName2)
        args.putString("key_sec_title", view.title)
        args.putBoolean("key_is_show_delete", isShowDelete)
        args.putInt("key_discount", view.detailInfo.discount)
        // The list is copied into an array, which putParcelableArray requires to hold Parcelable
        // elements.
        args.putParcelableArray("key_data", detail.toTypedArray())
    }
}
