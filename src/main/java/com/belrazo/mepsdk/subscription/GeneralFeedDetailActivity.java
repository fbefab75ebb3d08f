/*
 * Shows the details of one ShortcutItem, which the launching intent carries under the "data"
 * extra. createIntent packs the item. onCreate inflates the layout and wires the toolbar's back
 * navigation. It pads the toolbar top and the fragment container bottom from the window insets,
 * titles the toolbar with the item's name, and adds a GeneralFeedDetailFragment for the same item.
 */
package com.belrazo.mepsdk.subscription;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.actionitems.ShortcutItem;
import ui.InsetsHelper;
import app.call.util.ViewUtils;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.google.android.material.appbar.MaterialToolbar;

public class GeneralFeedDetailActivity extends BaseActivity {
    private MaterialToolbar toolbar;

    public static Intent createIntent(Context context, ShortcutItem data) {
        Intent intent = new Intent(context, GeneralFeedDetailActivity.class);
        // An application context has no task of its own, so starting an activity from it needs
        // NEW_TASK; an activity context keeps the caller's task.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("data", data);
        return intent;
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * Only the top inset goes to the toolbar and only the bottom inset goes to the container;
     * every other padding side is read back and kept as it is.
     */
    private void applyInsets(View fragContainer, int top, int bottom) {
        ViewUtils.applyPadding(toolbar, toolbar.getPaddingStart(), top, toolbar.getPaddingEnd(),
                toolbar.getPaddingBottom());
        ViewUtils.applyPadding(fragContainer, fragContainer.getPaddingStart(), fragContainer.getPaddingTop(),
                fragContainer.getPaddingEnd(), bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityGeneralFeedDetail);
        toolbar = findViewById(ViewIds2.toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // handle paddings
        final var fragContainer = (View) findViewById(ViewIds2.fragmentContainer);
        InsetsHelper.listenInsets(this,
                (top, bottom) -> applyInsets(fragContainer, top, bottom));

        if (getIntent() != null) {
            // The item is null when the extra is missing; the toolbar then keeps its layout title,
            // but the fragment is still created and receives the null item.
            final var intent = (ShortcutItem) getIntent().getParcelableExtra("data");
            if (intent != null) {
                toolbar.setTitle(intent.getName());
            }
            final var fm = getSupportFragmentManager();
            // After recreation the fragment manager restores the existing fragment into the
            // container, so adding only when it is empty avoids stacking a second copy.
            if (fm.findFragmentById(ViewIds2.fragmentContainer) == null) {
                final var f = GeneralFeedDetailFragment.newInstance(intent);
                final var ft = fm.beginTransaction();
                ft.add(ViewIds2.fragmentContainer, f);
                ft.commit();
            }
        }
    }
}
