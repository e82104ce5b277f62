package com.lanrivio.memberapp.features.order

import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanrivio.memberapp.BaseActivity
import com.lanrivio.memberapp.R

/**
 * In-store ordering page: a WebView showing the table QR code's URL, passed by
 * OrderScannerBarcodeActivity under the extra "url".
 */
class OrderInSideActivity : BaseActivity(R.layout.activity_order_in_side) {
    private val webView: WebView by bindView(R.id.webView, false)

    override fun initView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay inside this page instead of opening a browser.
        webView.webViewClient = WebViewClient()
    }

    override fun initEvent() {
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    override fun onClick(v: View?) {
    }

    // Back goes back within the page, and leaves the page from its first screen.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) webView.goBack() else finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
