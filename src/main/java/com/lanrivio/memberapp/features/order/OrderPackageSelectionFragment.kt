/*
 * Lets the user choose one product for a package option and passes it on to the item detail
 * screen. Arguments supply the titles, option type, discount and candidate detail items. The
 * candidates are resolved against the loaded menu and fed to OrderPackageSelectionAdapter. A
 * product tap stores a new OrderItem in StaticData.packageOrderItem and opens OrderItemFragment
 * through OrderFragment. The cancel row removes this option's entries from the work order and goes
 * back. When the fragment becomes visible again with no package item pending, it returns to the
 * previous screen.
 */
package com.lanrivio.memberapp.features.order

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.MenuList
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.StaticData

class OrderPackageSelectionFragment : HeaderBaseFragment(R.layout.fragment_order_package_selection) {

    companion object {
        const val KEY_DATA = "key_data"
        const val KEY_IS_SHOW_DELETE = "key_is_show_delete"
    }

    /**
     * Both titles are only forwarded unchanged to OrderItemFragment.
     */
    internal val mainTitle by lazy {
        arguments?.getString("key_main_title") ?: ""
    }

    internal val secTitle by lazy {
        arguments?.getString("key_sec_title") ?: ""
    }

    /**
     * Defaults to 0 when absent. It becomes the optionId of the new item and also selects which
     * package entries the cancel row removes.
     */
    internal val optionType by lazy {
        arguments?.getInt("key_option_type", 0) ?: 0
    }

    private val discount by lazy {
        arguments?.getInt("key_discount", 0) ?: 0
    }

    /**
     * A missing array gives an empty list. The entries are taken one by one, as an array read back
     * from a parcel is a plain Parcelable array.
     */
    private val data: List<MenuList.DetailItem> by lazy {
        arguments?.getParcelableArray(KEY_DATA)?.filterIsInstance<MenuList.DetailItem>() ?: emptyList()
    }

    /**
     * A missing argument or bundle means no cancel row.
     */
    private val isShowDelete by lazy {
        arguments?.getBoolean(KEY_IS_SHOW_DELETE) ?: false
    }

    private val adapter: OrderPackageSelectionAdapter by lazy {
        OrderPackageSelectionAdapter(isShowDelete)
    }

    private val rv: RecyclerView? by bindView(R.id.rv)

    override val initTitleName: String
        get() = "選擇餐點"

    override val initShowBack: Boolean
        get() = true

    override fun initView(view: View) {
        super.initView(view)
        // Entries whose code and type are not found in the menu are dropped, and so is every entry
        // when no menu is loaded. The list can therefore be shorter than the arguments.
        adapter.data = data.mapNotNull { StaticData.menuData?.findProduct(it.code, it.type) }
        rv?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rv?.adapter = adapter
        // The adapter's click lambdas read this property at tap time, so assigning it after the
        // adapter is attached still covers every row.
        adapter.onItemClickListener = onItemClickListener
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Becoming visible again with StaticData.packageOrderItem cleared sends the user back one
        // step instead of leaving the picker open.
        if (!hidden && StaticData.packageOrderItem == null) OrderFragment.of(this)?.backToPrev()
    }

    override fun initEvent() {
    }

    /**
     * This is a property initializer, so it runs at construction, before initView hands it to the
     * adapter.
     */
    private val onItemClickListener = object : OrderPackageSelectionAdapter.OnItemClickListener {
        override fun onItemClick(dataPosition: Int, data: MenuList.Product) {
            StaticData.menuData?.run {
                // The product is looked up again in the full menu to get its index there. A result
                // of -1 means it was not found, and the tap does nothing.
                findProductIndex(data.code, data.type).also {
                    if (it > -1) {
                        // A package choice needs an order item in progress. Without one, an error
                        // dialog is shown and nothing is stored.
                        if (StaticData.workOrderItem == null) {
                            MaterialDialogBuilder(requireContext())
                                .setTitle("線上點餐")
                                .setMessage("訂餐發生錯誤，請重新再試")
                                .setPositiveButton("確定")
                                .show()
                            return
                        }
                        product[it].also { product ->
                            StaticData.packageOrderItem = OrderItem(
                                index = it,
                                name = product.name,
                                code = product.code,
                                type = product.type,
                                price = product.price,
                                optionId = optionType,
                                discount = discount,
                                menuListDetail = product.detail
                            )
                            // The bundle carries the menu index found above, not the adapter's
                            // dataPosition. It also carries the titles and
                            // OrderItemFragment.ACTION_PACKAGE as type.
                            OrderFragment.of(this@OrderPackageSelectionFragment)?.add(OrderItemFragment::class) { bundle ->
                                bundle.putInt("key_index_in_product", it)
                                bundle.putString("key_main_title", mainTitle)
                                bundle.putString("key_sec_title", secTitle)
                                bundle.putInt("type", OrderItemFragment.ACTION_PACKAGE)
                            }
                        }
                    }
                }
            }
        }

        override fun onDeleteClick() {
            // Removes every package entry with this fragment's optionType from the current work
            // order, then leaves the screen. With no work order nothing is removed, but the screen
            // still closes.
            StaticData.workOrderItem?.packageItem?.removeAll { it.optionId == optionType }
            onBackClick()
        }
    }
}
