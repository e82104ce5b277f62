/*
 * Shows a bottom-of-checkout style choice of payment methods, restores the method chosen last time
 * from app preferences, and reports the final choice to the caller. Callers chain the setters to
 * supply availability flags, the saved card list and two callbacks, then call build(). That
 * registers one view-init block which hides or disables rows for unavailable methods and registers
 * each usable RadioButton in paymentRadioButtonList. Those buttons share one
 * OnCheckedChangeListener that keeps at most one checked and updates paymentType. On completion
 * the dialog saves paymentType.code to preferences and passes it, with the default card if any, to
 * onPaymentSelectedListener.
 */
package com.lanrivio.memberapp.features.creditcard

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.edit

import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.CardList
import com.lanrivio.memberapp.components.DialogBuilder

class PaymentDialog(ctx: Context) : DialogBuilder(ctx, R.layout.dialog_payment) {
    /**
     * code is the value saved to preferences on completion and compared with the saved value when
     * the dialog opens. Non (code 0) is both the starting paymentType and the fallback when
     * nothing was saved.
     */
    enum class PaymentType(val showName: String, val code: Int) {
        Non("請選擇支付工具", 0),
        CreditCard("信用卡", 1),
        GooglePay("Google Pay", 3),
        SamsungPay("Samsung Pay", 4),
        LinePay("LINE Pay", 5),
        PayAtStore("現場", 6),
    }
    
    /**
     * These fields are read only inside the view-init block that build() registers, so setting
     * them before build() is what makes them take effect.
     */
    private var isCreditCardAvailable: Boolean = false
    private var creditCardList: List<CardList.Data> = emptyList()
    private var isGooglePayAvailable: Boolean = false
    private var isSamsungPayAvailable: Boolean = false
    private var isLinePayAvailable: Boolean = false
    private var isPayAtStoreAvailable: Boolean = false
    /**
     * Invoked with this dialog and the whole card list from any of three click targets:
     * gSelectCreditCard, gShowCreditCardInfo and ivChange.
     */
    private var onCreditCardSelectClickListener: ((Dialog, List<CardList.Data>) -> Unit)? =
        null
    /**
     * Invoked by the complete button with the current paymentType and the default card, or null
     * when no card is marked default.
     */
    private var onPaymentSelectedListener: ((Dialog, PaymentType, CardList.Data?) -> Unit)? =
        null

    /**
     * Holds only the buttons registered during view init: each available method's button plus
     * rbPayAtStore, which is registered even when disabled.
     */
    private val paymentRadioButtonList = mutableListOf<RadioButton>()
    /**
     * Changes only through onCheckedChangeListener, so it stays Non until some registered button
     * becomes checked.
     */
    var paymentType: PaymentType = PaymentType.Non

    /**
     * Makes the registered buttons behave as one exclusive group. A button that becomes checked
     * clears every registered button, re-checks itself and writes its tag into paymentType.
     * Unchecking alone leaves paymentType unchanged.
     */
    private val onCheckedChangeListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            paymentRadioButtonList.forEach {
                it.isChecked = false
            }
            if (isChecked) {
                buttonView.isChecked = true
                // The cast needs a PaymentType tag. Each registering block sets tag before any
                // isChecked = true, because that assignment fires this listener right away.
                paymentType = buttonView.tag as PaymentType
            }
        }

    /**
     * Each setter stores its value and returns this so calls can be chained before build().
     */
    fun setCreditCardAvailable(available: Boolean): PaymentDialog {
        this.isCreditCardAvailable = available
        return this
    }

    fun setCreditCardList(list: List<CardList.Data>): PaymentDialog {
        this.creditCardList = list
        return this
    }

    fun setGooglePayAvailable(available: Boolean): PaymentDialog {
        this.isGooglePayAvailable = available
        return this
    }

    fun setSamsungPayAvailable(available: Boolean): PaymentDialog {
        this.isSamsungPayAvailable = available
        return this
    }

    fun setLinePayAvailable(available: Boolean): PaymentDialog {
        this.isLinePayAvailable = available
        return this
    }

    fun setPayAtStoreAvailable(available: Boolean): PaymentDialog {
        this.isPayAtStoreAvailable = available
        return this
    }

    fun setOnCreditCardSelectClickListener(onCreditCardSelectClickListener: (Dialog, List<CardList.Data>) -> Unit): PaymentDialog {
        this.onCreditCardSelectClickListener = onCreditCardSelectClickListener
        return this
    }

    fun setOnPaymentSelectedListener(onPaymentSelectedListener: (Dialog, PaymentType, CardList.Data?) -> Unit): PaymentDialog {
        this.onPaymentSelectedListener = onPaymentSelectedListener
        return this
    }

    /**
     * Registers the view setup with setOnViewInit and then leaves creating the Dialog to
     * DialogBuilder.
     */
    override fun build(): Dialog? {
        setOnViewInit { it.run {
            val gSelectCreditCard = findViewById<View>(R.id.gSelectCreditCard)
            val gShowCreditCardInfo = findViewById<View>(R.id.gShowCreditCardInfo)
            val gCreditCard = findViewById<View>(R.id.gCreditCard)
            val rbCredit = findViewById<RadioButton>(R.id.rbCredit)
            val gGooglePay = findViewById<View>(R.id.gGooglePay)
            val rbGooglePay = findViewById<RadioButton>(R.id.rbGooglePay)
            val gSamsungPay = findViewById<View>(R.id.gSamsungPay)
            val rbSamsungPay = findViewById<RadioButton>(R.id.rbSamsungPay)
            val gLinePay = findViewById<View>(R.id.gLinePay)
            val rbLinePay = findViewById<RadioButton>(R.id.rbLinePay)
            val gPayAtStore = findViewById<View>(R.id.gPayAtStore)
            val rbPayAtStore = findViewById<RadioButton>(R.id.rbPayAtStore)
            val btnComplite = findViewById<View>(R.id.btnComplite)
            val ivClose = findViewById<View>(R.id.ivClose)
            // indexOfFirst returns -1 when no card is default. For cards [a(default=false),
            // b(default=true)] it gives 1, so hasDefaultCard is true and b is shown. An empty list
            // gives -1 and false.
            val defaultCardIndex = creditCardList.indexOfFirst { it.default }
            val hasDefaultCard = creditCardList.isNotEmpty() && defaultCardIndex > -1

            // Payment type chosen the last time the dialog was completed
            val selectedPaymentType = MyApp.instance.prefs.getInt(PaymentType::class.java.name, PaymentType.Non.code)

            // With a default card, the summary row with bank and last four digits replaces the
            // plain select row. Without one, only the select row shows.
            if (isCreditCardAvailable) {
                gSelectCreditCard.setVisibility(
                    if (hasDefaultCard) View.GONE else View.VISIBLE
                )
                gSelectCreditCard.setOnClickListener {
                    onCreditCardSelectClickListener?.invoke(this, creditCardList)
                }
                gShowCreditCardInfo.setVisibility(
                    if (hasDefaultCard) View.VISIBLE else View.GONE
                )
                gShowCreditCardInfo.setOnClickListener {
                    onCreditCardSelectClickListener?.invoke(this, creditCardList)
                }
                if (hasDefaultCard) {
                    val defaultCreditCard = creditCardList[defaultCardIndex]

                    // Example: type 1 gives the Visa logo. Any value other than 0 to 3, such as 7,
                    // falls to the UnionPay logo.
                    val creditIconId = when (defaultCreditCard.type) {
                        0 -> R.drawable.logo_mastercard
                        1 -> R.drawable.logo_visa
                        2 -> R.drawable.logo_jcb
                        3 -> R.drawable.logo_american_express
                        else -> R.drawable.logo_unionpay
                    }

                    gShowCreditCardInfo.findViewById<ImageView>(R.id.ivCreditLogo).setImageResource(creditIconId)
                    // tvBank and tvCardLastFourNum are looked up from the dialog root, not from
                    // gShowCreditCardInfo as the logo is.
                    findViewById<TextView>(R.id.tvBank).setText(defaultCreditCard.bankName)
                    findViewById<TextView>(R.id.tvCardLastFourNum).setText(defaultCreditCard.lastFour)
                    findViewById<View>(R.id.ivChange).setOnClickListener {
                        onCreditCardSelectClickListener?.invoke(this, creditCardList)
                    }
                }
                // The order matters: the listener and tag must be in place before isChecked, so
                // restoring the saved type also sets paymentType.
                rbCredit.apply {
                    paymentRadioButtonList.add(this)
                    setOnCheckedChangeListener(onCheckedChangeListener)
                    tag = PaymentType.CreditCard
                    if (selectedPaymentType == PaymentType.CreditCard.code) {
                        isChecked = true
                    }
                }
            } else {
                // rbCredit is never registered here, so it gets no listener and cannot change
                // paymentType.
                gShowCreditCardInfo.visibility = View.GONE
                gCreditCard.visibility = View.GONE
            }
            if (isGooglePayAvailable) {
                rbGooglePay.apply {
                    paymentRadioButtonList.add(this)
                    setOnCheckedChangeListener(onCheckedChangeListener)
                    tag = PaymentType.GooglePay
                    if (selectedPaymentType == PaymentType.GooglePay.code) {
                        isChecked = true
                    }
                }
            } else {
                gGooglePay.visibility = View.GONE
            }
            if (isSamsungPayAvailable) {
                rbSamsungPay.apply {
                    paymentRadioButtonList.add(this)
                    setOnCheckedChangeListener(onCheckedChangeListener)
                    tag = PaymentType.SamsungPay
                    if (selectedPaymentType == PaymentType.SamsungPay.code) {
                        isChecked = true
                    }
                }
            } else {
                gSamsungPay.visibility = View.GONE
            }
            if (isLinePayAvailable) {
                rbLinePay.apply {
                    paymentRadioButtonList.add(this)
                    setOnCheckedChangeListener(onCheckedChangeListener)
                    tag = PaymentType.LinePay
                    if (selectedPaymentType == PaymentType.LinePay.code) {
                        isChecked = true
                    }
                }
            } else {
                gLinePay.visibility = View.GONE
            }
            // Registered even when unavailable. isEnabled = false and an alpha of 0.4 keep it
            // visible but unusable.
            rbPayAtStore.apply {
                paymentRadioButtonList.add(this)
                setOnCheckedChangeListener(onCheckedChangeListener)
                tag = PaymentType.PayAtStore
                // Restored only when both the flag and the saved code match. A saved PayAtStore
                // with the flag off leaves the button unchecked and paymentType at Non.
                isChecked = isPayAtStoreAvailable && selectedPaymentType == PaymentType.PayAtStore.code
                if (isPayAtStoreAvailable) {
                    isEnabled = true
                    gPayAtStore.alpha = 1f
                } else {
                    isEnabled = false
                    gPayAtStore.alpha = 0.4f
                }
            }
            // Dismisses first, then saves the type and calls back. If nothing was chosen, Non's
            // code 0 is stored.
            btnComplite.setOnClickListener {
                this.dismiss()
                
                // Chosen only by whether a default card exists, so a card is passed even when
                // paymentType is not CreditCard.
                val selectedCreditCard = if (hasDefaultCard) creditCardList[defaultCardIndex] else null

                MyApp.instance.prefs.edit {
                    // The key is the enum's class name, which is the same key read when the dialog
                    // opens.
                    putInt(PaymentType::class.java.name, paymentType.code)
                }

                onPaymentSelectedListener?.invoke(this, paymentType, selectedCreditCard)
            }
            // Closing without completing saves nothing and skips onPaymentSelectedListener, so the
            // previously saved type stays.
            ivClose.setOnClickListener {
                dismiss()
            }
        } }
        return super.build()
    }
}
