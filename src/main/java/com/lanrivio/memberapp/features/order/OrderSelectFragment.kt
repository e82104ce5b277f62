/*
 * Lets the user choose between ordering inside the store by scanning a QR code and ordering for
 * outside. Both choices go through OrderFragment.of(this). If that returns null, the tap does
 * nothing. Scanning first checks the camera permission on every tap. Without it, a dialog offers a
 * way to this app's system settings page instead of asking for the permission directly.
 */
package com.lanrivio.memberapp.features.order

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.lanrivio.memberapp.BaseFragment
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R

class OrderSelectFragment :
    HeaderBaseFragment(R.layout.fragment_order_select) {
    override val initShowBack: Boolean = false
    override val initTitleName: String = "我要點餐"
    private val imageView_inside: ImageView by bindView(R.id.imageView_inside)
    private val imageView_outside: ImageView by bindView(R.id.imageView_outside)

    /**
     * Only reads the two bound image views.
     */
    override fun initEvent() {

        imageView_inside
        imageView_outside
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.imageView_inside -> {
                // The check runs on each tap, so a permission granted in settings takes effect on
                // the next tap without restarting.
                val checkCamera = app.permissionManager.checkSelf(
                    requireContext(),
                    Manifest.permission.CAMERA
                )
                if (!checkCamera) {
                    showDialog(
                        "您尚未授權存取相機",
                        "需要您的相機權限來掃描QR Code",
                        object : BaseFragment.DialogButtonControl {
                            override val showPositiveButton: Boolean
                                get() = true
                            // A null title leaves the positive button's label up to showDialog.
                            override val positiveTitle: String?
                                get() = null
                            override val showNegativeButton: Boolean
                                get() = true
                            // The negative button is the one that leads to settings. The positive
                            // button only closes the dialog as far as this code goes, because
                            // positiveClick is empty.
                            override val negativeTitle: String
                                get() = "開啟權限"

                            override fun negativeClick(dialog: AlertDialog) {
                                // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI for
                                // this app opens its own details page, where the camera permission
                                // can be switched on.
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                val uri = Uri.fromParts(
                                    "package",
                                    requireActivity().packageName,
                                    null
                                )
                                intent.setData(uri)
                                startActivity(intent)
                            }

                            override fun positiveClick(dialog: AlertDialog) {

                            }
                        }
                    )
                } else {
                     OrderFragment.of(this)?.goToBarcodeScanner()
                }
            }
            R.id.imageView_outside -> {
                // The tap is dropped whenever checkClickAtSameTime reports true.
                if (checkClickAtSameTime()){
                    return
                }
                OrderFragment.of(this)?.goToOrderSetting()
            }

        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }



}
