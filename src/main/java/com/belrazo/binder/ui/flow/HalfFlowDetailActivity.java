package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * MXStackActivity for a flow's details shown over the lower part of the screen, the screen it
 * was opened from still seen (dimmed) above it.
 */
public class HalfFlowDetailActivity extends MXStackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = Math.round(getResources().getDisplayMetrics().heightPixels * 0.6f);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(lp);
    }
}
