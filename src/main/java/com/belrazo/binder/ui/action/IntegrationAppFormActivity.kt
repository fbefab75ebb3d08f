/*
 * Shows a web form in a WebView inside this activity, loading the URL passed through createIntent.
 * setupWebView prepares cookies, JavaScript settings and both clients before onCreate starts the
 * load, so the first request already carries them. The page talks back through the JsBridge object
 * registered as "moxo". A "success" or "close" message ends the activity, and a JSON list of
 * events can open further URLs. The toolbar title follows the current page URL, and a progress bar
 * tracks loading.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import base.BaseActivity
import integration.model.IntegrationEvents
import app.interactor.MyProfileInteractorImpl
import app.proxy.ProxyAuthManager
import app.res.FeatureConfig
import app.res.LayoutRes
import app.res.MepClientInternal
import app.res.StringRes
import app.res.ViewIds2
import app.util2.BinderActionUtil
import app.util2.WebViewLoader
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class IntegrationAppFormActivity : BaseActivity() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    /**
     * Only an error whose description contains CLEARTEXT_NOT_PERMITTED gets a dialog. Any other
     * error, or an empty description, is only logged. The dialog cannot be cancelled by back or
     * outside taps, so the OK button is the only way out.
     */
    private fun onWebError(description: String) {
        Log.d("IntegrationAppFormActivity", "checkClearTextError: description={}", description)
        if (TextUtils.isEmpty(description) || description.indexOf("CLEARTEXT_NOT_PERMITTED") < 0) {
            return
        }
        val builder = MaterialAlertDialogBuilder(this)
        val message = resources.getString(StringRes.Unable_To_Load_Msg)
        builder.setTitle(StringRes.Unable_To_Load_Title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener(::onErrorDialogOk))
        builder.setCancelable(false)
        builder.show()
    }

    private fun onNavigationClick(view: View) {
        finish()
    }

    private fun onErrorDialogOk(dialog: DialogInterface, i: Int) {

    }

    /**
     * Must run after the views are found and before the first load, because the cookies,
     * JavaScript support and bridge apply only to requests made afterwards.
     */
    private fun setupWebView() {
        val webSettings = webView.settings
        // cookie
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        val domain = MepClientInternal.getCurrentUserId()
        Log.d("IntegrationAppFormActivity", "onViewCreated: domain=$domain")
        val userId = MyProfileInteractorImpl.getInstance().getOrganization().getUserId()
        // Each cookie is written only when both its value and the domain string are non-empty.
        // Both use Path=/ so every page under that domain receives them.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain)) {
            cookieManager.setCookie(domain, "c_user=$userId; Domain=$domain; Path=/")
        }
        val token = MyProfileInteractorImpl.getInstance().getOrganization().getToken()
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            cookieManager.setCookie(domain, "token=$token; Domain=$domain; Path=/")
        }
        // Persists the cookies written above to storage.
        cookieManager.flush()
        // javascript
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setAllowFileAccess(FeatureConfig.isFileAccessAllowed())
        webSettings.setAllowContentAccess(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setUseWideViewPort(true)
        webSettings.setBuiltInZoomControls(true)
        webSettings.setDisplayZoomControls(false)
        webSettings.setMediaPlaybackRequiresUserGesture(false)
        webSettings.setTextZoom(100)
        // Page scripts reach JsBridge as window.moxo.postMessage(...). Without this line,
        // postMessage would not exist for the page's scripts.
        webView.addJavascriptInterface(JsBridge(), "moxo")
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (url != null) {
                    toolbar.setTitle(url)
                }
            }

            // The web view becomes visible as soon as a page starts loading. The toolbar title is
            // set to the page URL both on start and on finish.
            override fun onPageStarted(view: WebView?, url: String?, icon: Bitmap?) {
                super.onPageStarted(view, url, icon)
                webView.setVisibility(View.VISIBLE)
                if (url != null) {
                    toolbar.setTitle(url)
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (error != null) {
                    // WebResourceError.getDescription exists only from API 23, so older devices
                    // skip the check entirely.
                    if (Build.VERSION.SDK_INT >= 23 && !TextUtils.isEmpty(error.description)) {
                        this@IntegrationAppFormActivity.onWebError(error.description.toString())
                    }
                }
            }

            // Credentials are supplied automatically only when a proxy config exists and its proxy
            // host equals the requesting host. Any other host falls back to the default handling.
            override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
                if (ProxyAuthManager.getInstance().getProxyConfig() != null && TextUtils.equals(
                        ProxyAuthManager.getInstance().getProxyConfig().proxy,
                        host
                    )
                ) {
                    if (handler != null) {
                        handler.proceed(
                            ProxyAuthManager.getInstance().getProxyConfig().name,
                            ProxyAuthManager.getInstance().getProxyConfig().pass
                        )
                    }
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return super.shouldOverrideUrlLoading(view, request)
            }
        })
        webView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Progress 100 hides the bar. Any lower value shows it with that value, so each
                // new load brings the bar back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE)
                } else {
                    progressBar.setProgress(newProgress)
                    progressBar.setVisibility(View.VISIBLE)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_integration_app_form)
        toolbar = findViewById(ViewIds2.toolbar)
        toolbar.setNavigationOnClickListener(::onNavigationClick)
        webView = findViewById(ViewIds2.webView)
        progressBar = findViewById(ViewIds2.progress)
        setupWebView()
        // A missing extra and a missing extras bundle both become an empty URL passed to
        // WebViewLoader.
        WebViewLoader.load(webView, this, intent.extras?.getString("extra_url", "") ?: "")
    }

    override fun onDestroy() {
        // The web view is destroyed before the base class's own teardown.
        webView.destroy()
        super.onDestroy()
    }

    inner class JsBridge {
        /**
         * Called by page scripts on a WebView background thread rather than the main thread.
         */
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d("IntegrationAppFormActivity", "postMessage: data=$data")
            // The exact strings "success" and "close" end the activity, and an empty string does
            // nothing. Anything else is parsed as a JSON array of events.
            if (data == "success" || data == "close") {
                finish()
            } else if (data.isNotEmpty()) {
                // The message is a JSON array of events; only "open_url" events are handled
                try {
                    val gson = Gson()
                    val eventsInfos = gson.fromJson(data, Array<IntegrationEvents.EventsInfo>::class.java)
                    for (eventsInfo in eventsInfos) {
                        if (eventsInfo.action == "open_url") {
                            // An empty target or "redirect" opens the URL outside the app. Any
                            // other target opens it in an in-app web view. Actions other than
                            // "open_url" are ignored.
                            if (TextUtils.isEmpty(eventsInfo.params.target) || eventsInfo.params.target == "redirect") {
                                BinderActionUtil.openExternalUrl(
                                    this@IntegrationAppFormActivity,
                                    eventsInfo.params.url
                                )
                            } else {
                                BinderActionUtil.openInsideWebView(
                                    this@IntegrationAppFormActivity,
                                    eventsInfo.params.url
                                )
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    // Malformed JSON, or any other failure while handling the events, is only
                    // logged.
                    Log.d("IntegrationAppFormActivity", "postMessage: error={}", e.toString())
                }
            }
        }
    }


    companion object {
        /**
         * The URL goes under "extra_url", the key onCreate reads.
         */
        fun createIntent(context: Context, url: String): Intent {
            val intent = Intent(context, IntegrationAppFormActivity::class.java)
            intent.putExtra("extra_url", url)
            return intent
        }
    }
}
