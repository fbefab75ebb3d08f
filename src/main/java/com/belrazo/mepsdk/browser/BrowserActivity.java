/*
 * createIntent chooses where the link goes: an ACTION_VIEW intent for its URL when the link asks
 * for the device browser, or else an intent to this activity that carries the link and a
 * show-title flag. onCreate reads those extras back and finishes at once when the link or its URL
 * is missing. Otherwise it loads the URL in a web view with JavaScript turned on.
 */
package com.belrazo.mepsdk.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.actionitems.WebAppLink;
import base.BaseActivity;

/**
 * Shows a web app link (a quick link, a launched web app) inside the app, in a web view; a link
 * marked to open in the device's browser goes there instead.
 */
public class BrowserActivity extends BaseActivity {
    private static final String ARG_LINK = "web_app_link";
    private static final String ARG_SHOW_TITLE = "show_title";

    public static Intent createIntent(Context context, WebAppLink link) {
        return createIntent(context, link, true);
    }

    public static Intent createIntent(Context context, WebAppLink link, boolean showTitle) {
        // The device browser is used only when there is a non-empty URL; a flagged link without a
        // URL falls through to this activity, which then finishes.
        if (link != null && link.isOpenInNativeBrowser() && !TextUtils.isEmpty(link.getUrl())) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUrl()));
            // A context that is not an Activity, such as the application context, needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (!(context instanceof android.app.Activity)) {
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return viewIntent;
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(ARG_LINK, link);
        intent.putExtra(ARG_SHOW_TITLE, showTitle);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps the links the user follows inside this web view instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        WebAppLink link = getIntent().getParcelableExtra(ARG_LINK);
        if (link == null || TextUtils.isEmpty(link.getUrl())) {
            finish();
            return;
        }
        // A missing extra defaults to showing the title; an empty name leaves the activity's
        // default title.
        if (getIntent().getBooleanExtra(ARG_SHOW_TITLE, true) && !TextUtils.isEmpty(link.getName())) {
            setTitle(link.getName());
        }
        webView.loadUrl(link.getUrl());
    }
}
