/*
 * Opens the support screen and shows one ContactSupportFragment in it, passing on a tip-off flag.
 * The start method packs the flag into the launching intent, and onCreate reads it back,
 * defaulting to false.
 */
package com.belrazo.mepsdk.support;

import base.BaseActivity;


import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.res.LayoutRes;
import app.res.ViewIds2;

public class SupportActivity extends BaseActivity {

    public static void start(@NonNull Context context, boolean tipOffEnabled) {
        final Intent intent = new Intent(context, SupportActivity.class);
        // This key must match the one read back in onCreate.
        intent.putExtra("tip_off_enabled", tipOffEnabled);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activitySupport);

        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag("ContactSupportFragment");
        boolean tipOffEnabled = false;

        Intent intent = getIntent();
        if(intent != null) {
            tipOffEnabled = getIntent().getBooleanExtra("tip_off_enabled", false);
        }

        // The tag lookup skips the add when a fragment with that tag was already restored after
        // recreation, so no second copy is stacked in the container.
        if(fragment == null) {
            Fragment fmt = ContactSupportFragment.newInstance(tipOffEnabled);
            fm.beginTransaction().add(
                    ViewIds2.fragmentContainer, fmt, "ContactSupportFragment").commit();
        }
    }
}
