/*
 * Hosts either a SummaryFragment or a DetailFragment in one container, chosen by an int "type"
 * extra that the two public factories set. onCreate sets up the toolbar as the action bar with an
 * up arrow. Toolbar navigation finishes the screen, and the home menu item goes through
 * onBackPressed. The fragment is added only when the container does not already hold one of the
 * requested class.
 */
package com.belrazo.mepsdk.overview;

import summary.SummaryFragment;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import actions.DetailFragment;
import app.res.LayoutRes;
import app.res.ViewIds2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

public class OverviewActivity extends BaseActivity {
    private MaterialToolbar toolbar;

    /**
     * Private so callers can only produce type 0 (summary) or 1 (detail).
     */
    private static Intent createIntent(Context context, int type) {
        Intent intent = new Intent(context, OverviewActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("type", type);
        return intent;
    }

    public static Intent createDetailIntent(Context context) {
        return createIntent(context, 0x1);
    }

    public static Intent createSummaryIntent(Context context) {
        return createIntent(context, 0x0);
    }

    private void onNavigateUpClicked(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_overview);
        Intent intent = getIntent();
        // Guards against a missing intent before any view or fragment setup.
        if (intent == null) {
            finish();
            return;
        }
        toolbar = findViewById(ViewIds2.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        AppBarLayout appBarLayout = findViewById(ViewIds2.app_bar_layout);
        // Defaults to -1 when the extra is missing. Any value other than 0 or 1 hits the default
        // case and leaves the container empty under the toolbar.
        int type = intent.getIntExtra("type", -1);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the restored fragment already sits in the container, so the instanceof
        // checks skip both the add and the lift target setup.
        Fragment fragment = fragmentManager.findFragmentById(ViewIds2.overview_container);
        switch (type) {
            case 0:
                if (!(fragment instanceof SummaryFragment)) {
                    // The app bar's lift-on-scroll target is pointed at the scroll view belonging
                    // to the fragment being added.
                    appBarLayout.setLiftOnScrollTargetViewId(ViewIds2.summary_scroll_view);
                    fragment = new SummaryFragment();
                    fragmentManager.beginTransaction().add(ViewIds2.overview_container, fragment).commit();
                }
                break;
            case 1:
                if (!(fragment instanceof DetailFragment)) {
                    appBarLayout.setLiftOnScrollTargetViewId(ViewIds2.detail_scroll_view);
                    Bundle bundle = new Bundle();
                    // Tells the DetailFragment it was opened from this screen.
                    bundle.putBoolean("arg_is_from_overview", true);
                    fragment = new DetailFragment();
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().add(ViewIds2.overview_container, fragment).commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
