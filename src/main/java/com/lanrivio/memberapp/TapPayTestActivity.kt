/*
 * Lets a user enter card details in a TapPay form, request a prime for them, and see the outcome
 * on screen. Each form update sets the error text and decides whether the get-prime button is
 * enabled. Clicking that button passes the form to TPDCard. Its success or failure callback then
 * writes the result, logs it and switches the pay button on or off. On creation the form's view
 * tree is walked once to prefill empty number fields with fixed values, using a counter field that
 * keeps its value across the recursive calls.
 */
package com.lanrivio.memberapp

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tech.cherri.tpdirect.api.TPDCard
import tech.cherri.tpdirect.api.TPDForm
import tech.cherri.tpdirect.api.TPDNumberEditText
import tech.cherri.tpdirect.api.TPDSetup
import tech.cherri.tpdirect.callback.dto.TPDCardInfoDto
import tech.cherri.tpdirect.callback.dto.TPDMerchantReferenceInfoDto
import tech.cherri.tpdirect.model.TPDStatus

class TapPayTestActivity : AppCompatActivity(){
    private val btnPay by lazy { findViewById<Button>(R.id.btnPay) }
    private val tpdForm by lazy { findViewById<TPDForm>(R.id.tpdForm) }
    private val tvError by lazy { findViewById<TextView>(R.id.tvError) }
    private val btnGetPrime by lazy { findViewById<Button>(R.id.btnGetPrime) }
    private val tvResult by lazy { findViewById<TextView>(R.id.tvResult) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tap_pay_test)

        // Pay stays disabled until a prime request succeeds, and a later failure disables it
        // again.
        btnPay.isEnabled = false
        tpdForm.setTextErrorColor(Color.RED)
        // On each update the error text is cleared first, then only the first failing field is
        // named, checked in the order card number, expiration date, CCV. So a bad card number
        // hides a bad CCV.
        tpdForm.setOnFormUpdateListener { tpdStatus ->
            tvError.text = ""
            if (tpdStatus.cardNumberStatus == TPDStatus.STATUS_ERROR) {
                tvError.text = "Invalid Card Number"
            } else if (tpdStatus.expirationDateStatus == TPDStatus.STATUS_ERROR) {
                tvError.text = "Invalid Expiration Date"
            } else if (tpdStatus.ccvStatus == TPDStatus.STATUS_ERROR) {
                tvError.text = "Invalid CCV"
            }

            // Get-prime is enabled only while the form reports that a prime can be requested.
            btnGetPrime.isEnabled = tpdStatus.isCanGetPrime
        }
        readLayout(tpdForm)
        btnGetPrime.setOnClickListener {
            // Clears the previous outcome before a new request starts.
            tvResult.text = ""
            // Builds the request from the form with both callbacks attached, and getPrime starts
            // it; the result text is set only inside the callbacks, not by this call.
            TPDCard
                .setup(tpdForm)
                    .onSuccessCallback(TPDCard.OnSuccessCallback{ prime: String, cardInfo: TPDCardInfoDto, cardIdentifier: String, merchantReferenceInfo: TPDMerchantReferenceInfoDto ->
                        btnPay.isEnabled = true
                        // Puts the prime, each card info field and the card identifier on separate
                        // lines of one text.
                        val text = "SUCCESSFUL!!! \n" +
                                "prime: ${prime} \n" +
                                "bincode: ${cardInfo.bincode} \n" +
                                "lastFour: ${cardInfo.lastFour} \n" +
                                "issuer: ${cardInfo.issuer} \n" +
                                "funding: ${cardInfo.funding} \n" +
                                "cardType: ${cardInfo.cardType} \n" +
                                "level: ${cardInfo.level} \n" +
                                "country: ${cardInfo.country} \n" +
                                "countryCode: ${cardInfo.countryCode} \n" +
                                "cardIdentifier: ${cardIdentifier} \n"
                        Log.d("TapPay", "onSuccess Prime: $prime")
                        Log.d("TapPay", "onSuccess card info: $cardInfo")
                        Log.d("TapPay", "onSuccess card identifier info: $cardIdentifier")
                        // Logs the app ID held by the TPDSetup instance obtained for this
                        // activity.
                        Log.d("TapPay", "onSuccess: " + TPDSetup.getInstance(this).appID)
                        tvResult.text = text
                    })
                    .onFailureCallback(
                        TPDCard.OnFailureCallback { status, reportMsg ->
                            btnPay.isEnabled = false
                            val text = "FAILURE!!!\n" +
                                    "status: $status\n" +
                                    "reportMsg: $reportMsg"
                            Log.d("TapPay", "onFailure status: $status")
                            Log.d("TapPay", "onFailure reportMsg: $reportMsg")
                            tvResult.text = text
                        })
                    .getPrime()
        }

    }

    /**
     * Counts the prefill values inserted so far and is never reset. After four inserts no further
     * field is filled, and a second readLayout call would carry on from where the first stopped.
     */
    var index = 0

    // Walks the form's views recursively and fills empty number fields with test card values in turn
    private fun readLayout(viewGroup: ViewGroup) {
        with(viewGroup) {
            val count = childCount
            for (i in 0 until count) {
                val view = viewGroup.getChildAt(i)
                Log.d("TapPay", "onCreate: ${view.id} , ${view.javaClass}")
                // Each check also needs the field to be empty. So once a value goes in and index
                // moves to 1, the next check on the same view fails, and one view never takes two
                // values. A field that already holds text does not advance index, so the next
                // empty field receives that slot's value.
                if(view is TPDNumberEditText && index==0 && view.editableText.length==0){
                    view.editableText.insert(0,"4242424242424242")
                    index++
                }
                if(view is TPDNumberEditText && index==1 && view.editableText.length==0){
                    view.editableText.insert(0,"01")
                    index++
                }
                if(view is TPDNumberEditText && index==2 && view.editableText.length==0){
                    view.editableText.insert(0,"23")
                    index++
                }
                if(view is TPDNumberEditText && index==3 && view.editableText.length==0){
                    view.editableText.insert(0,"123")
                    index++
                }
                // Nested groups are walked depth-first in child order, so fields fill in layout
                // order however deeply they sit.
                if (view is ViewGroup) {
                    readLayout(view)
                }
            }
        }
    }

}
