/*
 * Shows a form page in a WebView, with the page URL taken from the activity-scoped FormViewModel
 * and chosen by its viewType. Before loading, it writes a user-id cookie and an access-token
 * cookie for the host returned by getCurrentUserId, then flushes them. The WebView client sends
 * user-tapped links to an external app, answers HTTP auth for the proxy host with stored
 * credentials, and shows a dialog when a load fails with a cleartext error. File inputs go through
 * a permission request, then WebFileChooserImpl, whose result comes back through
 * filePickerLauncher. Page script calls back through the "moxo" bridge to close the activity or
 * preview an attached file.
 */
package com.belrazo.binder.ui.form

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import app.interactor.MyProfileInteractorImpl
import permission.PermissionHelper
import app.proxy.ProxyAuthManager
import app.res.LayoutRes
import app.res.MepClientInternal
import app.res.StringRes
import app.res.ViewIds2
import app.util2.WebViewLoader
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.browser.WebFileChooserImpl
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONException
import org.json.JSONObject

class FormFragment : BaseFragment() {

    companion object {
        private const val TAG = "FormFragment"

        fun newInstance(): Fragment {
            return FormFragment()
        }
    }

    private lateinit var viewModel: FormViewModel
    private lateinit var webView: WebView
    /**
     * Created in onCreate; onShowFileChooser uses it to request a permission before the chooser
     * opens.
     */
    private lateinit var intentLauncher: PermissionHelper<Fragment>
    /**
     * Created in onCreate around filePickerLauncher and cleared in onDestroy; it holds the
     * WebView's pending file callback between showChooser and onPickResult.
     */
    private lateinit var fileChooser: WebFileChooserImpl
    /** this function is invoked when the activity result is received */
    private val filePickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The launcher is registered as a field initializer because registerForActivityResult must
        // be called before the fragment is created; the picked result is handed to fileChooser,
        // which answers the WebView.
        fileChooser.onPickResult(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intentLauncher = PermissionHelper.from(this)
        fileChooser = WebFileChooserImpl(filePickerLauncher)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutRes.fragment_form, container, false)
        return rootView
    }

    override fun onDestroy() {
        fileChooser.clear()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to requireActivity() returns the same FormViewModel the activity and its other
        // fragments use, so init and viewType must already be set there, or the lateinit reads
        // below throw.
        viewModel = ViewModelProvider(requireActivity())[FormViewModel::class.java]
        webView = view.findViewById(ViewIds2.webView)

        // Settings, clients and the JS bridge are installed before any URL is loaded, so they also
        // apply to the first page.
        webView.setupWebView()

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // The value from getCurrentUserId is used as the cookie domain here and as the URL host in
        // FormViewModel; each cookie is written only when both it and its token are non-empty.
        val domain = MepClientInternal.getCurrentUserId()
        Log.d(TAG, "onViewCreated: domain=$domain")
        var token = MyProfileInteractorImpl.getInstance().organization.getUserId()
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            // For example, user id "u1" and domain "h" give "c_user=u1; Domain=h; Path=/", stored
            // for URL "h".
            var cookie = "c_user=$token; Domain=$domain; Path=/"
            cookieManager.setCookie(domain, cookie)
        }
        // The same variable is reused for the access token, which goes into a second cookie named
        // "token".
        token = MyProfileInteractorImpl.getInstance().organization.getAccessToken()
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            var cookie = "token=$token; Domain=$domain; Path=/"
            cookieManager.setCookie(domain, cookie)
        }
        // Flushing writes the cookies to persistent storage before the page below is requested.
        cookieManager.flush()

        // The three viewing types share viewUrl, and only FORM_FILLING uses fillFormUrl.
        when (viewModel.viewType) {
            ViewType.FORM_PREVIEW,
            ViewType.TEMPLATE_PREVIEW,
            ViewType.RESPONSE -> {
                Log.d(TAG, "onViewCreated: opening ${viewModel.viewUrl}...")
                WebViewLoader.loadUrl(webView, requireContext(), viewModel.viewUrl)
            }
            ViewType.FORM_FILLING -> {
                Log.d(TAG, "onViewCreated: viewType=FORM_FILLING, opening ${viewModel.fillFormUrl}...")
                WebViewLoader.loadUrl(webView, requireContext(), viewModel.fillFormUrl)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun WebView.setupWebView() {
        Log.d(TAG, "setupWebView: ")

        settings.javaScriptEnabled = true
        settings.loadsImagesAutomatically = true
        settings.domStorageEnabled = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The bridge is exposed to page script as window.moxo, so the page calls
        // moxo.postMessage(string) to reach JsBridge.
        addJavascriptInterface(JsBridge(), "moxo")

        webViewClient = object: WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // The description is read only on API 23 and later, and only a non-empty one is
                // passed on to the cleartext check.
                if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !TextUtils.isEmpty(error.getDescription())) {
                    checkClearTextError(error.getDescription().toString())
                }
            }
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                // Credentials are given only when the requesting host equals the stored proxy
                // host; any other host gets the default WebViewClient handling.
                if (ProxyAuthManager.getInstance().getProxyInfo() != null && TextUtils.equals(
                    ProxyAuthManager.getInstance().getProxyInfo().proxy,
                    host
                )) {
                    handler.proceed(ProxyAuthManager.getInstance().getProxyInfo().name, ProxyAuthManager.getInstance().getProxyInfo().pass)
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Only navigations started by a user gesture leave the WebView; redirects and
                // script-driven loads return false and stay inside it.
                if (request != null && request.hasGesture()) {
                    // open in external browser
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    try {
                        requireContext().startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.w(TAG, "shouldOverrideUrlLoading: $e")
                    }
                    // Returns true even when no app can handle the link, so the WebView does not
                    // load it either.
                    return true
                }
                return false
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                // Returning true tells the WebView that filePathCallback will be answered later,
                // here after the permission request and the chooser.
                intentLauncher.requestPermission(requireContext(), 20270) {
                    fileChooser.showChooser(filePathCallback, fileChooserParams)
                }
                return true
            }
        }
    }

    private fun checkClearTextError(description: String) {
        Log.d(TAG, "checkClearTextError: description=$description")
        val match = "CLEARTEXT_NOT_PERMITTED"
        // A plain substring test, so any error description containing CLEARTEXT_NOT_PERMITTED
        // triggers the dialog.
        if (!TextUtils.isEmpty(description) && description.indexOf(match) >= 0) {
            // The dialog cannot be dismissed by back or outside taps, so it closes only through
            // OK.
            MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(StringRes.cleartext_error_title))
                    .setMessage(getString(StringRes.cleartext_error_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), this@FormFragment::onClearTextDialogOk)
                    .show()
        }
    }

    // Nothing to do, the dialog just closes
    private fun onClearTextDialogOk(dialog: DialogInterface, which: Int) {

    }

    // Callback functions for message from JS
    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(data: String) {
            Log.d(TAG, "postMessage: data=$data")
            // The exact string "closeWindow" finishes the activity; any other non-empty string is
            // parsed as JSON, for example {"action":"previewFile","data":{"sequence":12}} looks up
            // file 12.
            if (data == "closeWindow") {
                requireActivity().finish()
            } else if (!TextUtils.isEmpty(data)) {
                try {
                    val obj = JSONObject(data)
                    val action = obj.optString("action")
                    Log.d(TAG, "postMessage: action=$action")
                    if (action == "previewFile") {
                        val dataObject = obj.optJSONObject("data")
                        // A missing data object or sequence gives 0, and 0 is skipped, so no
                        // lookup happens.
                        val sequence = dataObject?.optLong("sequence") ?: 0L
                        if (sequence != 0L) {
                            // The callback receives the matching Document2, or null when no
                            // reference holds that sequence.
                            viewModel.findFileBySequence(sequence) { doc ->
                                Navigator.navigateToAttachmentsPageView(
                                    activity,
                                    viewModel.binderObj,
                                    viewModel.form,
                                    doc,
                                    null,
                                    true,
                                    true,
                                    false,
                                    false,
                                    true
                                )
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // Non-JSON messages end here and are only logged.
                    Log.e(TAG, "postMessage: invalid json data!")
                }

            }
        }
    }

    /**
     * Reloads the current page with its cookies; it needs onViewCreated to have run first, since
     * webView is lateinit.
     */
    fun reloadWebView() {
        webView.reload()
    }
}
