package app.util2;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Loads a page into the app's web views (forms, integration apps, quick links).
 */
public final class WebViewLoader {

    private WebViewLoader() {
    }

    public static void loadUrl(WebView webView, Context context, String url) {
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        webView.loadUrl(url);
    }

    public static void load(WebView webView, Context context, String url) {
        loadUrl(webView, context, url);
    }
}
