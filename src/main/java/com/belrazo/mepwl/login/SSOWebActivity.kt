package com.belrazo.mepwl.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.res.MepClientInternal
import com.belrazo.mepwl.onboarding.OnBoardingActivity

/**
 * Runs the SSO sign-in of the identity provider in a web view. When the provider redirects to the
 * app's own scheme (the sign-in link), the link goes back to the sign-in screen and this closes.
 */
class SSOWebActivity : AppCompatActivity() {
  private lateinit var webView: WebView

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return handleRedirect(request.url)
      }
    }
    setContentView(webView)
    intent.data?.let { webView.loadUrl(it.toString()) }
  }

  private fun handleRedirect(uri: Uri): Boolean {
    if (uri.scheme != MepClientInternal.getAppScheme()) {
      return false
    }
    val back = OnBoardingActivity.createUriIntent(this, uri)
    back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    startActivity(back)
    finish()
    return true
  }

  companion object {
    @JvmStatic
    fun start(context: Context, uri: Uri) {
      val intent = Intent(context, SSOWebActivity::class.java).setData(uri)
      if (context !is android.app.Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
    }
  }
}
