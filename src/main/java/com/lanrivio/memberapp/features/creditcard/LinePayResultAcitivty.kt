/*
 * Receives the return from a Line Pay payment, has the pay helper parse the returned URI, and
 * turns the parsed status into an activity result before finishing. Parsing happens in
 * onNewIntent, not in onCreate.
 */
package com.lanrivio.memberapp.features.creditcard

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import tech.cherri.tpdirect.api.TPDLinePayResult
import tech.cherri.tpdirect.callback.TPDLinePayResultListener

// 點選 Line Pay 付款後移轉至此頁面
class LinePayResultAcitivty : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line_pay_result)
    }

    /**
     * Parsing runs only when payHelper.linePay is non-null; otherwise the activity stays open.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        MyApp.instance.payHelper.linePay?.parseToLinePayResult(
            this, intent?.data, onTpdLinePayResultListener
        )
    }

    private val onTpdLinePayResultListener = object : TPDLinePayResultListener {
        override fun onParseSuccess(linePayResult: TPDLinePayResult?) {
            linePayResult?.let {
                // Status 0 returns RESULT_OK with the order number, and any status other than 0 or
                // 924 returns RESULT_FAIL. A null result finishes without setting a result.
                when (it.status) {
                    0 -> setResult(
                        RESULT_OK,
                        Intent().putExtra("orderNumber", it.orderNumber)
                    )
                    // 狀態 924 視為取消
                    924 -> setResult(RESULT_CANCELED)
                    else -> setResult(RESULT_FAIL)
                }
            }
            finish()
        }

        override fun onParseFail(errorCode: Int, errorMsg: String?) {
            setResult(RESULT_FAIL)
            finish()
        }
    }

    companion object {
        /**
         * The value -2 keeps this code apart from RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        const val RESULT_FAIL = -2
    }
}
