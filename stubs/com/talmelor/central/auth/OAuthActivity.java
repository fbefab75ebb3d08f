/*
 * Stand-in for the authorization screen of the OAuth sign-in module (not a published library): it
 * opens the provider's authorization page in a web view and, once the page redirects back, returns
 * what the redirect carries (account id, tokens, code, or error). Without an authorization URL it
 * opens the integration server's authorization start for the provider (the "integration.base.url"
 * setting, 127.0.0.1 by default), passing the user's access token.
 */
package com.talmelor.central.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OAuthActivity extends Activity {
    public static final String EXTRA_PROVIDER = "oauth_provider";
    public static final String EXTRA_URL = "oauth_url";
    public static final String EXTRA_REDIRECT_URI = "oauth_redirect_uri";
    public static final String EXTRA_APP_ID = "oauth_app_id";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_ERROR_CODE = "error_code";

    /**
     * urlOrToken: the provider's authorization URL, or the user's access token (then the
     * integration server's authorization start is opened). redirectUri: where the page returns
     * (default: the integration server's callback of the provider).
     */
    public static Intent createIntent(Context context, String provider, String urlOrToken, String redirectUri, String appId) {
        Intent intent = new Intent(context, OAuthActivity.class);
        intent.putExtra(EXTRA_PROVIDER, provider);
        intent.putExtra(EXTRA_URL, urlOrToken);
        intent.putExtra(EXTRA_REDIRECT_URI, redirectUri);
        intent.putExtra(EXTRA_APP_ID, appId);
        return intent;
    }

    public static Intent createIntent(Context context, String provider, String urlOrToken, String redirectUri) {
        return createIntent(context, provider, urlOrToken, redirectUri, null);
    }

    private static String integrationBase() {
        String base = System.getProperty("integration.base.url", "http://127.0.0.1:8089/");
        return base.endsWith("/") ? base : base + "/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String provider = intent.getStringExtra(EXTRA_PROVIDER);
        String url = intent.getStringExtra(EXTRA_URL);
        String redirect = intent.getStringExtra(EXTRA_REDIRECT_URI);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            Uri.Builder start = Uri.parse(integrationBase() + "integration/" + provider + "/authorize").buildUpon();
            if (url != null) {
                start.appendQueryParameter("access_token", url);
            }
            String appId = intent.getStringExtra(EXTRA_APP_ID);
            if (appId != null) {
                start.appendQueryParameter("app_id", appId);
            }
            url = start.build().toString();
        }
        final String redirectUri = redirect != null ? redirect : integrationBase() + "integration/" + provider + "/callback";
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (uri.toString().startsWith(redirectUri)) {
                    finishWith(provider, uri);
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }

    private void finishWith(String provider, Uri uri) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PROVIDER, provider);
        for (String key : uri.getQueryParameterNames()) {
            data.putExtra(key, uri.getQueryParameter(key));
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
