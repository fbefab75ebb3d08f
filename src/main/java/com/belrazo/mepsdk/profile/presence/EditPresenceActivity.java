/*
 * Hosts one WorkflowAttachment fragment that gets the launching intent's extras as its arguments
 * and under a fixed tag, so back presses can be handed to it.
 */
package com.belrazo.mepsdk.profile.presence;

import presence.WorkflowAttachment;

import base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import app.res.LayoutRes;
import app.res.ViewIds2;

/**
 *  A container activity hosting a single fragment
 */
public class EditPresenceActivity extends BaseActivity {

	/**
	 * The presence type is stored under "fragment_index"; onCreate copies the whole extras bundle
	 * into the fragment's arguments.
	 */
	public static void start(Context context, int presenceType) {
		Intent intent = new Intent(context, EditPresenceActivity.class);
		intent.putExtra("fragment_index", presenceType);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// The tag must match the one used in onCreate. Super is not called, so the fragment
		// decides what back does.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("EditPresenceActivity");
		if (fragment instanceof WorkflowAttachment) {
			((WorkflowAttachment)fragment).handleBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		setContentView(LayoutRes.activity_fragment_container);

		// After recreation the fragment manager restores the tagged fragment itself, so adding
		// another would stack a duplicate.
		if (savedInstanceState != null) return;
		// create the fragment and put the argument if any
		Fragment fragment = new WorkflowAttachment();
		if (getIntent() != null) {
			fragment.setArguments(getIntent().getExtras());
		}
		getSupportFragmentManager().beginTransaction()
			.add(ViewIds2.fragment_container, fragment, "EditPresenceActivity")
			.commit();
	}

}
