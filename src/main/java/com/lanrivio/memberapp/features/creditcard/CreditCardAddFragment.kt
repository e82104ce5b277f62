/*
 * Shows the add-credit-card screen inside the app's header-based fragment navigation, using a
 * TPDForm for card entry and an accept toggle. Save runs only when both the form and the toggle
 * allow it. It then starts the pay helper's add-card flow, which shows a loading dialog and either
 * returns to the previous screen or opens CreditCardSecureFragment with the URL from the flow. The
 * shared StaticData.isCreditCardAdd flag lets the screen close itself when it becomes visible
 * again after a successful add.
 */
package com.lanrivio.memberapp.features.creditcard

import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.components.LoadingDialog
import com.lanrivio.memberapp.data.StaticData
import tech.cherri.tpdirect.api.TPDForm

class CreditCardAddFragment : HeaderBaseFragment(R.layout.fragment_credit_card_add) {
    override val initTitleName: String = "新增信用卡"
    override val initShowBack: Boolean = true
    /**
     * These views are nullable, so every use goes through safe calls.
     */
    private val tvSave: Button? by bindView(R.id.tvSave)
    private val btnAccept: ImageButton? by bindView(R.id.btnAccept)
    private val tpdForm: TPDForm? by bindView(R.id.tpdForm)
    private var isAccept = false
    private var isCanGetPrime = false

    private var maxCVV = 3

    /**
     * Clearing the flag at construction keeps onHiddenChanged from closing a new screen because of
     * an earlier add.
     */
    init {
        StaticData.isCreditCardAdd = false
    }

    override fun initView(view: View) {
        super.initView(view)
        // Reading tvSave and btnAccept only evaluates the delegated properties; the values are
        // discarded.
        tvSave
        btnAccept
        tpdForm?.apply {
            // Each form update refreshes the save button and hides the keyboard once a prime can
            // be requested.
            setOnFormUpdateListener { updateResult ->
                isCanGetPrime = updateResult.isCanGetPrime
                setConfirmClickable()
                if (isCanGetPrime) {
                    this.context?.getSystemService(InputMethodManager::class.java)
                        ?.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }
    }

    override fun initEvent() {

    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.tvSave -> {
                // Both conditions are checked again here as well as through the button's enabled
                // state.
                if (!isCanGetPrime || !isAccept)
                    return
                val loadingDialog = LoadingDialog().setContext(requireContext())
                app.payHelper.getCreditCardAddFlow(tpdForm).onStart {
                    loadingDialog.show()
                }.onValidateFailure {
                }.onValidateSuccess {
                }.onGetPrimeFailure { status, msg ->
                    Log.d(TAG, "TPDCardTokenSuccessCallback: $msg")
                }.onAddCardFailure { isMaxCard, isRepeatedCard, msg ->
                    if (!isMaxCard && !isRepeatedCard) {
                        // A failure that is neither the card limit nor a repeated card shows the
                        // flow's message; the other two cases show the default network error
                        // dialog.
                        showNetworkErrorDialog(message = msg)
                        return@onAddCardFailure
                    }
                    showNetworkErrorDialog()
                }.onAddCardSuccess {
                    // No secure URL means the card was added without 3D verification
                    if (it.isNullOrEmpty()) {
                        // Setting the flag records the add before leaving, the same flag
                        // onHiddenChanged checks.
                        StaticData.isCreditCardAdd = true
                        onBackClick()
                        return@onAddCardSuccess
                    }
                    // A non-empty URL opens CreditCardSecureFragment with that URL under the
                    // "key_secure_url" argument.
                    of(this)?.add(CreditCardSecureFragment::class) { args ->
                        args.putString("key_secure_url", it)
                    }
                }.onFinish {
                    loadingDialog.dismiss()
                }.run()
            }

            R.id.btnAccept -> {
                isAccept = !isAccept
                btnAccept?.setImageResource(
                    if (isAccept) R.drawable.circle_radio_btn_orange
                    else R.drawable.circle_radio_btn_border_gray
                )
                setConfirmClickable()
            }
        }
    }

    private fun setConfirmClickable() {
        tvSave?.isEnabled = isAccept && isCanGetPrime
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When this screen is shown again and the flag is set, it leaves at once, as it does after
        // a direct success.
        if(!hidden && StaticData.isCreditCardAdd) {
            onBackClick()
        }
    }
}
