/*
 * The layout is built in code: a vertical column with the toolbar at its natural height and the
 * navigation container filling the rest. The view model is scoped to this activity, and its save
 * state is observed here so that a completed save sets RESULT_OK and finishes the activity. After
 * recreation, the NavHostFragment restored by the fragment manager is reused rather than added
 * again.
 */
package com.belrazo.binder.ui.properties

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.createGraph
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.fragment
import app.res.ViewIds2
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import resource.Resource

/**
 * Edits the properties of a workspace (ProjectActivity's properties menu): EditPropsFragment in a
 * navigation host, over the board given to [createIntent]. Closes once they are saved.
 */
class WorkspacePropsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModel = ViewModelProvider(this)[PropsViewModel::class.java]
        if (savedInstanceState == null) {
            // Runs only on first creation. A recreated activity gets the retained view model, and
            // calling setBinderId again would replace its props with a new list from the board. A
            // missing extra yields an empty id.
            viewModel.setBinderId(intent.getStringExtra(EXTRA_BINDER_ID) ?: "")
        }
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val toolbar = MaterialToolbar(this)
        root.addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val container = FragmentContainerView(this)
        container.id = ViewIds2.fragment_container
        // A height of 0 with weight 1 makes the container take all the height the toolbar leaves.
        root.addView(container, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        setSupportActionBar(toolbar)
        // The navigation click behaves like a back press, so it goes through the same back
        // handling as the system back key.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // After recreation the host fragment is restored under this id, so it is looked up first.
        // A new one is committed with commitNow so that its navController is ready on the next
        // line.
        val navHost = supportFragmentManager.findFragmentById(ViewIds2.fragment_container) as NavHostFragment?
            ?: NavHostFragment().also {
                supportFragmentManager.beginTransaction()
                    .replace(ViewIds2.fragment_container, it)
                    .setPrimaryNavigationFragment(it)
                    .commitNow()
            }
        // The graph is built in code with a single destination and is set again on every onCreate.
        navHost.navController.graph = navHost.navController.createGraph(startDestination = ROUTE_EDIT_PROPS) {
            fragment<EditPropsFragment>(ROUTE_EDIT_PROPS)
        }
        // Only COMPLETED acts here; the requesting and failed states are left to whoever else
        // observes saveState.
        viewModel.saveState.observe(this) { resource ->
            if (resource.status == Resource.ResourceStatus.COMPLETED) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    companion object {
        /**
         * Both keys are private, so createIntent is the only way to hand this activity a board id.
         */
        private const val EXTRA_BINDER_ID = "extra_binder_id"
        private const val ROUTE_EDIT_PROPS = "edit_props"

        fun createIntent(context: Context, binderId: String): Intent {
            val intent = Intent(context, WorkspacePropsActivity::class.java)
            intent.putExtra(EXTRA_BINDER_ID, binderId)
            return intent
        }
    }
}
