/*
 * Runs a dialog for entering a new credit card and submitting it through the app's pay helper.
 * Text watchers reformat the card number and expiry fields as the user types and keep the raw
 * digits. They also move focus forward and hide the keyboard once a field is complete. A TPDForm
 * decides whether a prime can be requested, and together with an accept toggle this enables the
 * save button. On save, the helper's add-card flow shows a loading dialog, marks invalid fields
 * and reports the outcome through the callbacks set by the chained setters.
 */
package com.lanrivio.memberapp.features.creditcard

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView

import com.google.android.material.textfield.TextInputLayout
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.components.DialogBuilder
import com.lanrivio.memberapp.components.LoadingDialog
import com.lanrivio.memberapp.data.StaticData

import kotlin.properties.Delegates

import tech.cherri.tpdirect.api.TPDCard
import tech.cherri.tpdirect.api.TPDForm
import tech.cherri.tpdirect.model.Validation
import tech.cherri.tpdirect.utils.CardTypeMapper

class CreditCardAddDialog(
    ctx: Context,
    val defaultCardNum: String,
    val defaultDueMonth: String,
    val defaultDueYear: String,
    val defaultDueCCV: String,
): DialogBuilder(ctx, R.layout.dialog_credit_card_add), View.OnClickListener {

    private val TAG by lazy { javaClass.simpleName }

    /**
     * isAccept flips with each btnAccept tap, and isCanGetPrime mirrors the TPDForm's latest
     * update; setConfirmClickable combines them to gate the save button.
     */
    private var isAccept = false
    private var isCanGetPrime = false

    /**
     * Each view field is assigned inside build's view-init callback. Reading one before that
     * throws IllegalStateException, and the text watchers below read them.
     */
    private var gCreditCardNumber: TextInputLayout by Delegates.notNull()
    private var btnAccept: ImageButton by Delegates.notNull()
    private var edtCreditCardNumber: EditText by Delegates.notNull()
    private var gMonth: TextInputLayout by Delegates.notNull()
    private var edtMonth: EditText by Delegates.notNull()
    private var gCVV: TextInputLayout by Delegates.notNull()
    private var edtCVV: EditText by Delegates.notNull()
    private var tvSave: Button by Delegates.notNull()
    private var ivClose: ImageView by Delegates.notNull()
    private var tpdForm: TPDForm by Delegates.notNull()

    /**
     * Receives the dialog, the payment URL from the flow, and the card number, expiry month,
     * expiry year and CVV read back from the input fields.
     */
    private var onAddCardSuccessful: ((Dialog, String, String, String, String, String) -> Unit)? = null
    private var mOnAddCardFailure: ((Boolean, Boolean, String) -> Unit)? = null
    private var onCancelAddCard: ((Dialog) -> Unit)? = null

    /**
     * Construction clears the shared StaticData.isCreditCardAdd flag, which CreditCardAddFragment
     * also uses.
     */
    init {
        StaticData.isCreditCardAdd = false
    }

    /**
     * Expected CVV length: 3 unless the typed number is recognized as American Express, which
     * makes it 4. The CVV watcher hides the keyboard when this length is reached.
     */
    private var maxCVV = 3

    /**
     * 信用卡號碼輸入框更改時
     */
    private val creditCardTextWatcher = object : TextWatcher {
        /**
         * record string
         */
        var recordCreditCard: String = ""

        /**
         * show in box string
         */
        var showCreditCard: String = ""

        // Runs after onTextChanged has rewritten the field; moving the cursor to the end keeps
        // typing from landing before the inserted spaces.
        override fun afterTextChanged(editable: Editable?) {
            edtCreditCardNumber.setSelection(edtCreditCardNumber.length())
            // The card type is detected from the unspaced digits so far. An Unknown or null type
            // leaves maxCVV as it was.
            StringBuffer(recordCreditCard).let { buffer ->
                CardTypeMapper.getCardTypeEnumByCardType(CardTypeMapper.getCardTypeByPartialCardNumber(buffer))
                    ?.let { type ->
                        if (type != TPDCard.CardType.Unknown) {
                            maxCVV = if (type == TPDCard.CardType.AmericanExpress) {
                                4
                            } else {
                                3
                            }

                            // auto jump to next view after full credit card typed
                            if (Validation.isCardNumberValid(buffer)) {
                                edtMonth.requestFocus()
                            }
                        }
                    }
            }

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val watcher: TextWatcher = this
            // Spaces are stripped first, so recordCreditCard always holds only what was typed,
            // without the display spaces.
            recordCreditCard = s.toString().replace(" ", "")
            // Spaces go in from the highest index down, so earlier inserts do not shift later
            // positions: "4111111111111111" becomes "411111111111 1111", then "41111111 1111
            // 1111", then "4111 1111 1111 1111".
            StringBuilder(recordCreditCard)
                .apply {
                    if (length > 12) {
                        insert(12, " ")
                    }
                    if (length > 8) {
                        insert(8, " ")
                    }
                    if (length > 4) {
                        insert(4, " ")
                    }
                }.toString().run {
                    showCreditCard = this
                    edtCreditCardNumber.run {
                        // The watcher is detached around setText; otherwise setting the formatted
                        // text would call onTextChanged again on every keystroke.
                        removeTextChangedListener(watcher)
                        setText(showCreditCard)
                        addTextChangedListener(watcher)
                    }
                }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }

    private fun getCardNum(): String {
        return creditCardTextWatcher.recordCreditCard
    }

    /**
     * 信用卡月年輸入框更改時
     */
    private val creditDueTextWatcher = object : TextWatcher {
        /**
         * record string
         */
        var recordDue: String = ""

        /**
         * show in box string
         */
        var showDue: String = ""
        // Returns the first two digits once at least two are typed, otherwise an empty string.
        fun getMonth(): String {
            var result = ""
            if (recordDue.length >= 2) {
                result = recordDue.substring(0, 2)
            }
            return result
        }

        // Returns everything after the month, but only once at least four digits exist; with "122"
        // typed the year is still empty.
        fun getYear(): String {
            var result = ""
            if (recordDue.length >= 4) {
                result = recordDue.substring(2)
            }
            return result
        }

        override fun afterTextChanged(editable: Editable?) {
            edtMonth.setSelection(edtMonth.length())
            // Four digits is a complete MMYY, so focus moves on to the CVV field.
            if (recordDue.length == 4) {
                edtCVV.requestFocus()
            }
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val watcher: TextWatcher = this
            // Slashes are stripped and a single one is reinserted after two digits: typing "1225"
            // shows "12/25", while "12" stays without a slash.
            recordDue = s.toString().replace("/", "")

            StringBuilder(recordDue)
                .apply {
                    if (length > 2) {
                        insert(2, "/")
                    }
                }.toString().run {
                    showDue = this
                    edtMonth.run {
                        removeTextChangedListener(watcher)
                        setText(showDue)
                        addTextChangedListener(watcher)
                    }
                }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
    }

    private fun getDueMonth(): String {
        return creditDueTextWatcher.getMonth()
    }

    private fun getDueYear(): String {
        return creditDueTextWatcher.getYear()

    }

    private fun getDueCCV(): String {
        return edtCVV.text.toString()
    }

    /**
     * CVV輸入框更改時
     */
    private val cvvTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Hides the keyboard once the CVV reaches the length chosen by the card-type check.
            if (edtCVV.getText().toString().length == maxCVV) {
                (edtCVV.getContext()?.getSystemService(InputMethodManager::class.java))?.hideSoftInputFromWindow(edtCVV.getWindowToken(), 0);
            }
        }
    }


    /**
     * Wires every view before delegating to the parent build. The watchers are attached and all
     * three input fields assigned before any default text is set, because setting the defaults
     * fires the watchers, which read edtMonth and edtCVV.
     */
    override fun build(): Dialog? {
        setOnViewInit { it.run {
            gCreditCardNumber = findViewById(R.id.gCreditCardNumber)
            edtCreditCardNumber = findViewById<EditText>(R.id.edtCreditCardNumber).apply {
                addTextChangedListener(creditCardTextWatcher)
            }

            gMonth = findViewById(R.id.gMonth)
            edtMonth = findViewById<EditText>(R.id.edtMonth).apply {
                addTextChangedListener(creditDueTextWatcher)
            }

            gCVV = findViewById(R.id.gCVV)
            edtCVV = findViewById<EditText>(R.id.edtCVV).apply {
                addTextChangedListener(cvvTextWatcher)
            }

            // Default values go through the same watchers, so a default number or month plus year
            // appears formatted; default month "12" and year "25" show as "12/25".
            if (defaultCardNum.length > 0) {
                edtCreditCardNumber.setText(defaultCardNum)
            }
            if (defaultDueMonth.length > 0 && defaultDueYear.length > 0) {
                edtMonth.setText(defaultDueMonth + defaultDueYear)
            }
            if (defaultDueCCV.length > 0) {
                edtCVV.setText(defaultDueCCV)
            }

            findViewById<Button>(R.id.tvSave).apply {
                setOnClickListener(this@CreditCardAddDialog)
                tvSave = this
            }
            findViewById<ImageView>(R.id.ivClose).apply {
                setOnClickListener(this@CreditCardAddDialog)
                ivClose = this
            }

            findViewById<ImageButton>(R.id.btnAccept).apply {
                setOnClickListener(this@CreditCardAddDialog)
                btnAccept = this
            }

            // Each form update refreshes the save button and hides the keyboard once the form
            // reports a prime can be requested.
            findViewById<TPDForm>(R.id.tpdForm).apply {
                setOnFormUpdateListener { status ->
                    isCanGetPrime = status.isCanGetPrime
                    setConfirmClickable()
                    if (isCanGetPrime) {
                        (context?.getSystemService(InputMethodManager::class.java))?.hideSoftInputFromWindow(windowToken, 0);
                    }
                }
                tpdForm = this

            }
        } }
        return super.build()
    }

    /**
     * The three setters return this so that calls can be chained before build.
     */
    fun setOnAddCardSuccessful(onAddCardSuccessful: ((Dialog, String, String, String, String, String) -> Unit)): CreditCardAddDialog {
        this.onAddCardSuccessful = onAddCardSuccessful
        return this
    }

    fun setOnAddCardFailure(onAddCardFailure: (Boolean, Boolean, String) -> Unit): CreditCardAddDialog {
        mOnAddCardFailure = onAddCardFailure
        return this
    }

    fun setOnCancelAddCard(onCancelAddCard: (Dialog) -> Unit): CreditCardAddDialog {
        this.onCancelAddCard = onCancelAddCard
        return this
    }

    /**
     * Save is enabled only while the accept toggle is on and the form reports a prime can be
     * requested.
     */
    private fun setConfirmClickable() {
        tvSave.setEnabled(isAccept && isCanGetPrime)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnAccept -> {
                // Each tap flips the accept state, swaps the radio image to match and re-evaluates
                // the save button.
                isAccept = !isAccept
                val image = if (isAccept) {
                    R.drawable.circle_radio_btn_orange
                } else {
                    R.drawable.circle_radio_btn_border_gray
                }
                btnAccept.setImageResource(image)
                setConfirmClickable()
            }
            R.id.ivClose -> {
                Log.d(TAG, "close click")
                // Nothing happens if ctx.get() returns null or no dialog exists; otherwise the
                // cancel callback receives the dialog.
                ctx
                    .get()
                    ?.run {
                        dialog?.let { dialog ->
                            onCancelAddCard?.invoke(dialog)
                        }
                    }
            }
            R.id.tvSave -> {
                ctx
                    .get()
                    ?.run {
                        // Without a gettable prime, save acts like a cancel. The return exits
                        // onClick itself, because run is inline.
                        if (!isCanGetPrime) {
                            dialog?.let { dialog ->
                                onCancelAddCard?.invoke(dialog)
                            }
                            Log.d(TAG, "!isCanGetPrime")
                            return
                        }
                        // The loading dialog uses the context from ctx.get() and is shown by
                        // onStart and dismissed by onFinish.
                        val loadingDialog = LoadingDialog.create(this)
                        MyApp.instance.payHelper
                            .getCreditCardAddFlow(tpdForm)
                            .onStart {
                                loadingDialog.show()
                            }
                            .onValidateSuccess {
                                gCreditCardNumber.setError(null)
                                gMonth.setError(null)
                                gCVV.setError(null)
                            }
                            .onValidateFailure { result ->
                                if (!result.isCardNumberValid) gCreditCardNumber.setError("卡號錯誤")
                                // Each failed check sets an error only on its own input layout.
                                if (!result.isExpiryDateValid) gMonth.setError("日期錯誤")
                                if (!result.isCCVValid) gCVV.setError("CVV錯誤")
                            }
                            .onGetPrimeFailure { status, msg ->
                                Log.d(
                                    TAG,
                                    "TPDCardTokenSuccessCallback: ${msg}"
                                )
                            }
                            .onAddCardSuccess { paymentUrl ->
                                dialog?.let { dialog ->
                                    onAddCardSuccessful?.invoke(
                                        dialog, paymentUrl,
                                        getCardNum(), getDueMonth(), getDueYear(),
                                        getDueCCV()
                                    )

                                }
                            }
                            .onAddCardFailure { isMaxCard, isRepeatedCard, msg ->
                                mOnAddCardFailure?.invoke(
                                    isMaxCard,
                                    isRepeatedCard,
                                    msg
                                )
                                // Failure details go to the registered callback first, then to the
                                // log.
                                Log.d(TAG, "onAddCardFailure: ${msg}")
                            }
                            .onFinish {
                                loadingDialog.dismiss()
                            }
                            .run()
                    }
            }
        }
    }
}
