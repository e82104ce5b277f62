/*
 * Shows the favorite products cached in StaticData.favoriteData, fetching them from the
 * FavoriteProduct API for the current order store only while that cache is still null. Tapping a
 * row builds an OrderItem from StaticData.menuData and opens OrderItemFragment through the
 * enclosing OrderFragment. Tapping a row's favorite icon asks for confirmation and sends a "D"
 * update, and on success the cache is edited and the adapter reloaded. The header cart badge and
 * total price are recomputed from StaticData.orderData at setup and whenever the fragment becomes
 * visible again.
 */
package com.lanrivio.memberapp.features.favorite

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.FavoriteProduct
import com.lanrivio.memberapp.api.Updfavoriteproduct
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.OrderItem
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.order.CartFragment
import com.lanrivio.memberapp.features.order.OrderFragment
import com.lanrivio.memberapp.features.order.OrderItemFragment

class ProductFavoriteFragment : HeaderBaseFragment(R.layout.fragment_product_favorite) {

    private val gCheckCart: View? by bindView(R.id.gCheckCart)
    private val insertFavorite: TextView? by bindView(R.id.insertFavorite)
    private val tvTotalPrice: TextView? by bindView(R.id.tvTotalPrice)
    private val rv: RecyclerView? by bindView(R.id.rv)

    private val adapter: ProductFavoriteAdapter by lazy {
        ProductFavoriteAdapter()
    }

    override val initTitleName: String = "我的最愛"
    override val initShowBack: Boolean = true

    override fun initView(view: View) {
        super.initView(view)

        // Resolve the bound view early
        gCheckCart

        rightButton1Type = HeaderButtonType.CART

        rv?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rv?.adapter = adapter

        adapter.onItemClickListener = onItemClickListener

        adapter.onFavoriteClickListener = onFavoriteClickListener

        // The list is not reloaded here because initEvent loads it; only the badge and total are
        // set.
        updateView(false)
    }

    private val onItemClickListener = object : OnItemClickListener {
        override fun onItemClick(data: FavoriteProduct.Data) {
            // A tap does nothing while menu data has not been loaded.
            val productData = StaticData.menuData?: return

            val productIndex = productData.findProductIndex(data.code, data.type)

            // A favorite whose code and type are not found in the menu gives a negative index, so
            // the tap is ignored.
            if(productIndex>-1) {
                val product = productData.product[productIndex]

                val orderItem = OrderItem(
                    productIndex,
                    product.name,
                    product.code,
                    product.type,
                    product.price,
                    isGift = false,
                    isDefault = false,
                    menuListDetail = product.detail
                )
                // The item goes into shared state before navigation, and the same index travels in
                // the bundle under key_index_in_product.
                StaticData.workOrderItem = orderItem

                val orderFragment = OrderFragment.of(this@ProductFavoriteFragment) ?: return

                orderFragment.add(OrderItemFragment::class, { bundle ->
                    bundle.putInt("key_index_in_product", productIndex)
                })
            }
        }

    }

    private val onFavoriteClickListener = object : OnFavoriteClickListener {

        override fun onFavoriteClick(data: FavoriteProduct.Data) {
            MaterialDialogBuilder(requireContext())
                .setTitle("移除我的最愛")
                .setMessage("您確定要移除此餐點嗎？")
                .setPositiveButton("確定", object :
                    DialogBuilder.OnDialogButtonClick {
                    override fun onClick(dialog: Dialog) {
                        // The dialog is dismissed right after the request is started, so it does
                        // not wait for the result.
                        callUpdfavoriteProductApi("D", data)

                        dialog.dismiss()
                    }
                })
                .setNegativeButton("取消")
                .show()
        }

    }

    override fun initEvent() {
        callFavoriteProduct()
    }

    private fun callUpdfavoriteProductApi(status: String, data: FavoriteProduct.Data) {
        ApiCaller(Updfavoriteproduct())
            .setRequest(
                Updfavoriteproduct.Request(
                    status,
                    data.code,
                    data.type
                )
            )
            .dispatch(object : ApiCaller.Callback<Updfavoriteproduct.Response> {
                // Null, failed and network-error results leave the cache and the list unchanged
                // with no message.
                override fun isNull() {
                }

                override fun isSuccessful(response: Updfavoriteproduct.Response) {
                    // "A" puts the item at position 0 so it shows first, and "D" removes it by
                    // equality. Any other status changes nothing but still reloads the list.
                    if (status == "A") {
                        StaticData.favoriteData?.add(
                            0, data
                        )
                    } else if (status == "D") {
                        StaticData.favoriteData?.remove(
                            data
                        )
                    }

                    updateList()
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                }

                override fun isNetworkError() {

                }
            })
            .work(requireContext())
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.gCheckCart -> {
                OrderFragment.of(this@ProductFavoriteFragment)?.add(CartFragment::class)
            }

            // The empty-state view acts as a back button.
            R.id.insertFavorite -> {
                onBackClick()
            }
        }
    }

    private fun setDataView() {
        // A null cache and an empty one both show the empty-state view.
        if (StaticData.favoriteData.isNullOrEmpty()) {
            insertFavorite?.visibility = View.VISIBLE
            rv?.visibility = View.GONE
        } else {
            rv?.visibility = View.VISIBLE
            insertFavorite?.visibility = View.GONE
        }
    }

    private fun callFavoriteProduct() {
        // Once the cache exists it is reused, so this screen never fetches it again.
        if (StaticData.favoriteData != null) {
            adapter.data = StaticData.favoriteData!!
            setDataView()
            return
        }

        // With no order store, no request is made and the views keep their layout defaults.
        val storeCode = StaticData.orderStore?.code ?: return
        ApiCaller(FavoriteProduct())
            .setRequest(FavoriteProduct.Request(storeCode))
            .dispatch(object : ApiCaller.Callback<FavoriteProduct.Response> {
                override fun isNull() {

                }

                override fun isSuccessful(response: FavoriteProduct.Response) {
                    // The cache keeps its own mutable copy, and later add or remove calls edit
                    // only that copy until updateList hands the adapter a fresh one.
                    StaticData.favoriteData = response.data.toMutableList()

                    adapter.data = response.data
                    setDataView()
                }

                override fun isFail(response: BaseApi.ApiResponse) {


                }

                override fun isNetworkError() {

                }
            })
            .work(requireContext())
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // The full refresh runs only when the fragment becomes visible, not when it is hidden.
        if (!hidden) {
            updateView(true)
        }
    }

    fun updateView(updateList: Boolean) {
        if (updateList) {
            updateList()
            updateItemCount()
        }
        updateCartCount()
        updateTotalMoney()
    }

    private fun updateList() {
        // The adapter gets a read-only snapshot, so later cache edits do not reach it until the
        // next call.
        adapter.data = StaticData.favoriteData?.toList() ?: emptyList()
        setDataView()
    }

    fun updateCartCount() {
        var count = 0
        // Quantities are summed across all order lines, so lines of 2 and 3 give a badge of "5". A
        // zero total clears the badge text.
        StaticData.orderData.orderQuantity.forEach {
            count += it.quantity
        }
        rightPoint1Text = if (count > 0) count.toString() else ""
    }

    fun updateItemCount() {
        // This redraws all rows from the adapter's current data without replacing it.
        adapter.notifyDataSetChanged()
    }

    fun updateTotalMoney() {
        // The discount is added only when an event applies. For example, totalPrice 300 with
        // discountPrice 20 shows "總計 $320", while without an event it shows "總計 $300".
        val discountPrice = if (StaticData.orderData.hasEvent) StaticData.orderData.discountPrice else 0
        tvTotalPrice?.text = "總計 $" + (StaticData.orderData.totalPrice+discountPrice)
    }

}
