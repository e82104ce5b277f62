/*
 * When goToIndex is set, the button first asks the hosting MainActivity, if one is found, to go to
 * the index screen; in every case it then dismisses the dialog.
 */
package com.lanrivio.memberapp.features.order

import android.app.Dialog
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.features.main.MainActivity

class CartOrderTimeEndDialogClick(
    private val goToIndex: Boolean,
    private val fragment: CartFragment
) : DialogBuilder.OnDialogButtonClick {
    override fun onClick(dialog: Dialog) {
        if (goToIndex) {
            MainActivity.of(fragment)?.goToIndex()
        }
        dialog.dismiss()
    }
}
