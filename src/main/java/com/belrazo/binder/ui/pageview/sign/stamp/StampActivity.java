package com.belrazo.binder.ui.pageview.sign.stamp;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import app.res.ViewIds2;
import base.BaseActivity;

/**
 * Lets the user pick (or add) a stamp. It shows SelectStampFragment in its fragment_container
 * (where the stamp screens push their next step); the fragment returns the chosen stamp's path as
 * "extra_arg_stamp_path" with RESULT_OK and finishes.
 */
public class StampActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(ViewIds2.fragment_container);
        setContentView(container);
        if (savedInstanceState == null) {
            Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(),
                    "com.belrazo.binder.ui.pageview.sign.stamp.SelectStampFragment");
            getSupportFragmentManager().beginTransaction().replace(ViewIds2.fragment_container, fragment).commit();
        }
    }
}
