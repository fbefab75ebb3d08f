/*
 * Hosts MemberListFragment in a single container and opens further screens that the fragment
 * requests through its navigator. On first creation it reads the binder_id extra and finishes at
 * once when it is missing or empty. On recreation the fragment manager restores the fragment as a
 * new instance, so the navigator is looked up by the "members" tag and set again.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.res.LayoutRes
import app.res.ViewIds2
import base.BaseActivity
import binder.members.SignerAdapter

class WorkspaceMembersActivity : BaseActivity() {

    private val fragmentListener = object : SignerAdapter {
        // Replaces the container and adds the transaction to the back stack, so Back returns to
        // the previous screen.
        override fun showFragment(fragment: Fragment, fragmentTag: String) {
            supportFragmentManager
                .beginTransaction()
                .replace(ViewIds2.fragment_container, fragment, fragmentTag)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_workspace_members)
        // An existing fragment means the state was restored, so only the navigator needs
        // re-wiring.
        if (supportFragmentManager.findFragmentById(ViewIds2.fragment_container) == null) {
            intent.getStringExtra("binder_id")?.takeIf { it.isNotEmpty() }?.let { binderId ->
                val fragment = MemberListFragment.newInstance(binderId).apply {
                    navigator = fragmentListener
                }
                supportFragmentManager
                    .beginTransaction()
                    .replace(ViewIds2.fragment_container, fragment, "members")
                    .commit()
            } ?: finish()
        } else {
            (supportFragmentManager.findFragmentByTag("members") as? MemberListFragment)?.navigator = fragmentListener
        }
    }

    companion object {
        /**
         * Builds the intent carrying the binder_id extra that onCreate requires.
         */
        fun createIntent(context: Context, binderId: String): Intent {
            return Intent(context, WorkspaceMembersActivity::class.java).apply {
                putExtra("binder_id", binderId)
            }
        }
    }
}
