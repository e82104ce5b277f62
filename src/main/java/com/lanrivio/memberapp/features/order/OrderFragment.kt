/*
 * Hosts the ordering screens as a container fragment that starts with OrderSelectFragment in the
 * R.id.fg child container. Nested children find it through of(), which walks up the parent chain,
 * and then call goToHistory, goToOrderSetting or goToBarcodeScanner. callWorkInfo loads the
 * store's work info and keeps maxOrderAmount in tipMoney, which goToOrderSetting passes on.
 * tipMoney stays 0 until that request succeeds, so callWorkInfo has to finish before
 * goToOrderSetting. When the reported lastOrderStatus is 4, a dialog appears, and confirming it
 * sends the main activity back to its index page.
 */
package com.lanrivio.memberapp.features.order

import android.app.Dialog
import android.content.Intent
import android.view.View

import androidx.fragment.app.Fragment

import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.WorkInfo
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.main.MainActivity

class OrderFragment : BaseFragment(
    layout = R.layout.fragment_order
) {
    override fun onClick(view: View) {
    }

    override fun initView(view: View) {
        setChildFragmentId = R.id.fg
        setFirstFragment(OrderSelectFragment::class)
    }

    override fun initEvent() {
    }
    /**
     * Written only in callWorkInfo's success branch and read by goToOrderSetting; it keeps its
     * last value, or 0, when a request fails.
     */
    var tipMoney:Int=0
    fun callWorkInfo(storeCode:String){
        ApiCaller(WorkInfo())
            .setRequest(WorkInfo.Request(
                storeCode = storeCode))
            .dispatch(object : ApiCaller.Callback<WorkInfo.Response> {
                override fun isSuccessful(response: WorkInfo.Response) {
                  // Stored before the status check, so the amount is kept even when the
                  // closed-store dialog follows.
                  tipMoney=response.data.maxOrderAmount
                    if(response.data.lastOrderStatus==4){
                        showEndStore()
                    }
                }

                // Network error, failure and null response all show the same dialog and leave
                // tipMoney unchanged.
                override fun isNetworkError() {
                    showNetworkErrorDialog(
                        getString(R.string.network_connection_error),
                        getString(R.string.internet_error)
                    )
                }

                override fun isFail(response: BaseApi.ApiResponse) {
                    showNetworkErrorDialog(
                        getString(R.string.network_connection_error),
                        getString(R.string.internet_error)
                    )
                }

                override fun isNull() {
                    showNetworkErrorDialog(
                        getString(R.string.network_connection_error),
                        getString(R.string.internet_error)
                    )
                }

            }).work(requireContext())
    }
    private fun showEndStore(){
            MaterialDialogBuilder(requireContext())
                .setTitle("訂餐時間已截止")
                .setMessage("今日訂餐時間已截止")
                .setPositiveButton("確定",object :DialogBuilder.OnDialogButtonClick{
                    override fun onClick(dialog: Dialog) {
                        // MainActivity.of can return null; goIndex is then skipped, but the dialog
                        // is still dismissed.
                        val mainActivity = MainActivity.of(this@OrderFragment)
                        mainActivity?.goIndex()
                        dialog.dismiss()
                        checkClickAtSameTime()
                    }

                }).show()
    }
    companion object {

        /**
         * Companion properties are shared by every OrderFragment instance for as long as the
         * process lives.
         */
        var IS_GO_TO_HISTORY: Boolean = false
        var IS_GO_TO_BACK: Boolean = false

        /**
         * Recursive search for the nearest ancestor OrderFragment. For a fragment inside
         * OrderSelectFragment inside OrderFragment, the first step finds OrderSelectFragment, and
         * the second returns the OrderFragment. It checks parents only, so passing an
         * OrderFragment itself returns an outer one or null.
         */
        fun of(fragment: Fragment): OrderFragment? {
            var parent = fragment.parentFragment ?: return null

            if (parent is OrderFragment) {
                return parent
            }

            return of(parent)
        }
    }

    fun goToHistory() {
        add(OrderHistoryFragment())
    }

    fun goToOrderSetting() {
        // The shared order in StaticData is cleared before the setting screen opens, so each new
        // setting starts from an empty order.
        StaticData.clearOrder()
        add(OrderSettingFragment.getNewInstance(tipMoney))
    }

    fun goToBarcodeScanner() {
        // The scanner runs as a separate activity, outside this fragment's child container.
        val intent = Intent(requireActivity().applicationContext, OrderScannerBarcodeActivity::class.java)
        startActivity(intent)
    }
}
