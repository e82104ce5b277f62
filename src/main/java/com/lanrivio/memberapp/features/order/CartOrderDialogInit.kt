/*
 * Serves as the (Dialog) -> Unit setup for the order confirmation dialog. It copies the amount,
 * store, order date and order time from StaticData and routes confirm and cancel clicks to the
 * fragment, which acts as the click listener.
 */
package com.lanrivio.memberapp.features.order

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.data.StaticData
import com.lanrivio.memberapp.features.creditcard.PaymentDialog

// Fills the order confirmation dialog's views
internal class CartOrderDialogInit(
    private val amount: Int,
    private val fragment: CartFragment,
    private val isSameTime: Boolean
) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        dialog.findViewById<TextView>(R.id.tvPrice).text = "${amount}元"
        dialog.findViewById<TextView>(R.id.tvStore).apply {
            // When orderStore is null, the store text keeps whatever the layout sets.
            StaticData.orderStore?.let { store ->
                text = store.city + store.district + store.name
            }
        }
        dialog.findViewById<TextView>(R.id.tvDate).text =
            StaticData.orderData.orderDay.toString()
        dialog.findViewById<TextView>(R.id.tvTime).text =
            StaticData.orderData.orderTime.toString()
        dialog.findViewById<View>(R.id.tvConfirm).setOnClickListener(fragment)
        dialog.findViewById<View>(R.id.tvCancel).setOnClickListener(fragment)

        // Only pay-at-store orders keep the payment-status views; they also replace the warning
        // title and show the pay-at-store message instead of the general warning block.
        if (StaticData.orderData.paymentType != PaymentDialog.PaymentType.PayAtStore){
            dialog.findViewById<View>(R.id.gPayStatus).visibility = View.GONE
            dialog.findViewById<View>(R.id.gTxtPayAtStore).visibility = View.GONE
        } else{
            dialog.findViewById<TextView>(R.id.tvWarnningTitle).text = "※訂單送出後如欲取消請電洽門市。"
            dialog.findViewById<TextView>(R.id.tvPayAtStoreWarnningMessage).visibility = View.VISIBLE
            dialog.findViewById<View>(R.id.layoutWarnning).visibility = View.GONE
        }

        // Clearing the fragment's reference on dismiss keeps it from holding a closed dialog.
        dialog.setOnDismissListener {
            fragment.orderDialog = null
        }

        // The change-time notice shows only when isSameTime is false.
        if (isSameTime) {
            dialog.findViewById<TextView>(R.id.txtChangeTime).visibility = View.GONE
        } else {
            dialog.findViewById<TextView>(R.id.txtChangeTime).visibility = View.VISIBLE
        }
    }
}
