/*
 * Lets the user choose a paper invoice with an optional company ID, or a phone barcode carrier,
 * then checks the input and reports the choice through the callback set with
 * setOnCompliteClickListener. build wires the views and preselects a mode. The two radio buttons
 * set invoiceType and panel visibility through onCheckedChanged, and the complete button runs
 * checkInput. A phone barcode that matches the pattern is confirmed by a server call before the
 * callback fires, and the dialog closes only after the callback is invoked.
 */
package com.lanrivio.memberapp.features.creditcard

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.ApiCaller
import com.lanrivio.memberapp.api.BaseApi
import com.lanrivio.memberapp.api.CheckbarCodeExist
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.MaterialDialogBuilder
import java.util.regex.Pattern

/** 顯示Invoice，目前開立發票有紙本發票及手機載具的方式 */
class InvoiceGenerateDialog(
    private val context: Context,
    private val paperInvoice: String
) : DialogBuilder(context, R.layout.dialog_invoice_generate), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * These lateinit view fields are assigned inside the setOnViewInit block and must not be read
     * before it has run.
     */
    private lateinit var rbPhoneVehicle: RadioButton
    private lateinit var rbPaperInvoice: RadioButton
    private lateinit var editPhoneVehicle: EditText
    private lateinit var editCompanyId: EditText
    private lateinit var btnComplite: Button
    private lateinit var tvErrorMessage: TextView
    private lateinit var fragmePhoneVechine: FrameLayout
    private lateinit var fragmePaperInvoice: FrameLayout
    /**
     * Holds the mode chosen by the radio buttons; checkInput branches on it and passes it to the
     * callback.
     */
    private var invoiceType = InvoiceType.紙本發票
    private var onCompliteClickListener: ((InvoiceType, String) -> Unit)? = null

    override fun build(): Dialog? {
        setOnViewInit {
            rbPhoneVehicle = it.findViewById(R.id.rbPhoneVehicle)
            rbPaperInvoice = it.findViewById(R.id.rbPaperInvoice)
            editPhoneVehicle = it.findViewById(R.id.editPhoneVehicle)
            editCompanyId = it.findViewById(R.id.editCompanyId)
            tvErrorMessage = it.findViewById(R.id.tvErrorMessage)
            fragmePhoneVechine = it.findViewById(R.id.fragmePhoneVechine)
            fragmePaperInvoice = it.findViewById(R.id.fragmePaperInvoice)
            btnComplite = it.findViewById(R.id.btnComplite)
            // Listeners are attached before the preselection below, so setting isChecked fires
            // onCheckedChanged and updates invoiceType and the panels.
            rbPhoneVehicle.setOnCheckedChangeListener(this)
            rbPaperInvoice.setOnCheckedChangeListener(this)
            it.findViewById<View>(R.id.ivClose).setOnClickListener(this)
            btnComplite.setOnClickListener(this)
            // 載具資料不為空且未帶入統編時，切換至手機載具
            val phoneVehicle =
                MyApp.instance.loginManager.getPrefsString("phone_vehicle")
            // A saved carrier is used only when no company ID was passed in. For example, a saved
            // "/ABC1234" with paperInvoice "" opens phone mode, while any non-empty paperInvoice
            // opens paper mode with that ID filled in.
            if (phoneVehicle.isNotEmpty() && paperInvoice.isEmpty()) {
                rbPhoneVehicle.isChecked = true
                editPhoneVehicle.setText(phoneVehicle)
            } else {
                editCompanyId.setText(paperInvoice)
                rbPaperInvoice.isChecked = true
            }
        }
        return super.build()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivClose -> dialog?.dismiss()
            R.id.btnComplite -> checkInput()
        }
    }

    /**
     * The two buttons are kept mutually exclusive by hand: checking one unchecks the other, and
     * the other's own callback then hides its panel.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.rbPhoneVehicle -> {
                if (isChecked) {
                    invoiceType = InvoiceType.手機載具
                    rbPaperInvoice.isChecked = false
                    fragmePhoneVechine.visibility = View.VISIBLE
                } else {
                    fragmePhoneVechine.visibility = View.GONE
                }
            }
            R.id.rbPaperInvoice -> {
                if (isChecked) {
                    // Switching to paper mode resets the company ID field to the value passed in,
                    // discarding anything typed earlier.
                    editCompanyId.setText(paperInvoice)
                    invoiceType = InvoiceType.紙本發票
                    rbPhoneVehicle.isChecked = false
                    fragmePaperInvoice.visibility = View.VISIBLE
                } else {
                    fragmePaperInvoice.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Returns this dialog so the call can be chained.
     */
    fun setOnCompliteClickListener(onCompliteClickListener: (InvoiceType, String) -> Unit) =
        this.apply { this.onCompliteClickListener = onCompliteClickListener }

    private fun checkInput() {
        when (invoiceType) {
            InvoiceType.手機載具 -> {
                val text = editPhoneVehicle.text.toString()
                // Requires a slash followed by exactly seven characters drawn from digits,
                // uppercase letters, slash, plus, dot or hyphen. "/ABC1234" passes, while
                // "ABC1234" and "/abc1234" fail.
                val pattern = Pattern.compile("/([/0-9A-Z+.-]){7}")
                when (pattern.matcher(text).matches()) {
                    true -> checkbarCodeExist(editPhoneVehicle.text.toString())
                    else -> tvErrorMessage.text = "手機條碼檢核規則不正確，請重新輸入"
                }
            }
            InvoiceType.紙本發票 -> {
                // 統編可留空，有填寫時須為 8 碼
                if (editCompanyId.text.isNotEmpty()) {
                    // An empty field is accepted and passed on as "". A filled field of any length
                    // other than eight, such as "1234567", shows an error dialog and returns
                    // without calling back or closing.
                    if (editCompanyId.text.length != 8) {
                        MaterialDialogBuilder(context).setTitle("統一編號錯誤")
                            .setMessage("請輸入正確的統一編號")
                            .setPositiveButton("確定", object : DialogBuilder.OnDialogButtonClick {
                                override fun onClick(dialog: Dialog) {
                                    dialog.dismiss()
                                }
                            })
                            .show()
                        return
                    }
                }
                onCompliteClickListener?.invoke(
                    invoiceType,
                    editCompanyId.text.toString()
                )
                dialog?.dismiss()
            }
            else -> Unit
        }
    }

    private fun checkbarCodeExist(phoneVehicle: String) {
        // The callback fires only when the server reports that the barcode exists; a missing
        // barcode or a failed response leaves the dialog open with a message.
        ApiCaller(CheckbarCodeExist())
            .setRequest(CheckbarCodeExist.Request(phoneVehicle))
            .dispatch(object : ApiCaller.Callback<CheckbarCodeExist.Response> {
                override fun isSuccessful(data: CheckbarCodeExist.Response) {
                    when (data.data.isExist) {
                        true -> {
                            tvErrorMessage.text = ""
                            onCompliteClickListener?.invoke(
                                invoiceType,
                                phoneVehicle
                            )
                            dialog?.dismiss()
                        }
                        else -> tvErrorMessage.text = "手機條碼不存在，請重新輸入"
                    }
                }

                override fun isNull() {}

                override fun isFail(response: BaseApi.ApiResponse) {
                    tvErrorMessage.text = response.message
                }

                override fun isNetworkError() {}

            })
            .work(context)
    }

    /**
     * value holds the code string for each type. 無 is never assigned by this dialog, and
     * checkInput ignores it.
     */
    enum class InvoiceType(val value: String) {
        無(""),
        紙本發票("1"),
        手機載具("2")
    }
}
