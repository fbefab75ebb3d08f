/*
 * Opens a quick link's url as an external view intent, but only when the link lists "android"
 * among its platforms. The result callback is never invoked, so the click handler passes null for
 * it.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.actionitems.WebAppLink;

import com.belrazo.util.Log;

import java.util.List;

import app.interactor.Callback2;

import core.AppContext;

/**
 * The implementation of QuickLink service provider based on url scheme of mobile apps.
 */
public class AppSchemeServiceProvider implements QuickLinkServiceProvider {

    @Override
    public void generateLink(WebAppLink data, Callback2<String> callback) {
        if (data != null) {
            List<String> platforms = data.getPlatform();
            Log.d("QuickLink", "generateLink: platform=" + platforms);
            if (platforms != null && platforms.contains("android")) {
                openAppScheme(data);
            }
        }
    }

    private void openAppScheme(WebAppLink data) {
        String url = data.getUrl();
        Log.d("QuickLink", "showAppScheme: url=" + url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Uri clipUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, clipUrl);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The application context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no installed app handles the url, the exception is only printed and the click has
        // no visible effect.
        try {
            AppContext.getApplicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }
}
