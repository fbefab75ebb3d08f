/*
 * Shows the subscriptions screen, whose content comes from its layout, with the toolbar installed
 * as the action bar, an up arrow that acts as back, and a fixed title. createIntent adds NEW_TASK
 * when it is called with an application context.
 */
package com.belrazo.mepsdk.subscription;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

public class SubscriptionsActivity extends BaseActivity {

    private Toolbar toolbar;

    public static Intent createIntent(Context context) {
        final var intent = new Intent(context, SubscriptionsActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activitySubscriptions);
        toolbar = findViewById(ViewIds2.toolbar);
        setSupportActionBar(toolbar);
        // Title display is turned off and then on again, so it ends enabled and the title set
        // below appears in the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(StringRes.subscriptionsTitle);
        // The navigation listener is set after setSupportActionBar, so it is the one that handles
        // up-arrow clicks, and it simply goes back.
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }
}
