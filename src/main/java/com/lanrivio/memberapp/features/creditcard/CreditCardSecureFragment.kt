/*
 * Hosts a WebView that opens the 3D verification page at the URL passed in the KEY_SECURE_URL
 * argument, and receives the page's result through a JavaScript bridge. setWebView, called from
 * initView, installs a client that loads each navigated URL in the same WebView. It also exposes
 * this fragment to page script as JSInterface, enables JavaScript and DOM storage, and then loads
 * the URL. The page reports back by calling finishTokenAdd, which sets StaticData.isCreditCardAdd
 * on success so CreditCardFragment reloads its list; either way the screen goes back.
 */
package com.lanrivio.memberapp.features.creditcard

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lanrivio.memberapp.HeaderBaseFragment
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.data.StaticData

class CreditCardSecureFragment : HeaderBaseFragment(R.layout.fragment_credit_card_secure) {

    companion object {
        const val KEY_SECURE_URL = "key_secure_url"
    }

    override val initTitleName: String = "新增信用卡3D驗證"

    override val initShowBack: Boolean = true

    private val webView: WebView? by bindView(R.id.webView)

    /**
     * Read once on first use; a missing argument falls back to an empty string.
     */
    private val secureUrl: String by lazy {
        (arguments?.getString(KEY_SECURE_URL) ?: "")
    }

    override fun initView(view: View) {
        super.initView(view)
        setWebView()
    }

    override fun initEvent() {

    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {

        webView?.apply {
            webViewClient = object : WebViewClient() {

                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    super.onReceivedSslError(view, handler, error)
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                }

                // The String overload and the WebResourceRequest overload both go through
                // handleUri, so navigation behaves the same whichever one the WebView calls.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return handleUri(view, Uri.parse(url))
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    return handleUri(view, request?.url)
                }

                private fun handleUri(view: WebView?, uri: Uri?): Boolean {
                    if (uri != null && view != null) {
                        view.loadUrl(uri.toString())
                        // Loaded here, so the WebView must not load it a second time
                        return true
                    }
                    // Returning false lets the WebView handle the navigation itself when the URI
                    // or view is null.
                    return false
                }
            }
            // Page script can call only methods annotated @JavascriptInterface, here
            // finishTokenAdd, through the name JSInterface.
            addJavascriptInterface(this@CreditCardSecureFragment, "JSInterface")
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
                // An HTTPS page may not load HTTP subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportZoom(true)
                // Pinch zoom works while the on-screen zoom buttons stay hidden.
                builtInZoomControls = true
                displayZoomControls = false
            }
            loadUrl(secureUrl)
        }
    }

    /**
     * Bridge calls arrive on a WebView thread, not the main thread. If the fragment is already
     * detached, activity is null and the call does nothing.
     */
    @JavascriptInterface
    fun finishTokenAdd(status: String) {
        // Only status "0" marks a card as added, which makes the card list reload when shown
        // again. Any other status just goes back. The screen changes on the main thread.
        activity?.runOnUiThread {
            if (status == "0") {
                StaticData.isCreditCardAdd = true
                onBackClick()
            } else {
                onBackClick()
            }
        }
    }
}
