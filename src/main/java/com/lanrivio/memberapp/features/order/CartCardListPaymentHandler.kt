package com.lanrivio.memberapp.features.order

import android.util.Log
import com.lanrivio.memberapp.components.LoadingDialog
import com.lanrivio.memberapp.features.main.MainActivity

// Shows the payment dialog with the loaded card list flags and closes the loading dialog
internal class CartCardListPaymentHandler(
    private val activity: MainActivity,
    private val fragment: CartFragment,
    private val loadingDialog: LoadingDialog
) : (Boolean, Boolean, Boolean) -> Unit {
    /**
     * The payment dialog is shown first and the loading dialog is dismissed afterwards, so a
     * loading indicator covers the screen until the flags arrive.
     */
    override fun invoke(
        isGooglePayOk: Boolean,
        isSamsungPayOk: Boolean,
        isLinePayOk: Boolean
    ) {
        Log.d(activity.TAG, "onClick: $isGooglePayOk, $isSamsungPayOk, $isLinePayOk")

        fragment.showPaymentDialog(isGooglePayOk, isSamsungPayOk, isLinePayOk)

        loadingDialog.dismiss()
    }
}
