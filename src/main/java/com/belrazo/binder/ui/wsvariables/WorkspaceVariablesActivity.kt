/*
 * Hosts the workspace variables pages. It reads the binder id from the launch intent and gives it
 * as a Board to an activity-scoped FeedInfo view model. It builds the navigation graph in code,
 * with the display page as start and one action to the edit page. It then wires the toolbar's Up
 * and titles to that graph, and pads the app bar and page host for the system bars and keyboard.
 * The board is set before the graph is assigned, and assigning the graph opens the first page.
 */
package com.belrazo.binder.ui.wsvariables

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.createGraph
import androidx.navigation.findNavController
import androidx.navigation.fragment.fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupActionBarWithNavController
import base.BaseActivity
import com.google.android.material.appbar.AppBarLayout
import app.model2.Board
import res.R
import variables.FeedInfo

class WorkspaceVariablesActivity : BaseActivity() {
    /**
     * Created in onCreate and kept for the life of this activity.
     */
    private lateinit var viewModel: FeedInfo

    private fun createArguments(): Board {
        // A missing extra gives an empty id, so a Board is always built.
        val binderId = intent.getStringExtra("extra_binder_id") ?: ""
        return Board(binderId)
    }

    /**
     * From the edit page Up goes back to the list; on the start page there is nothing to pop, so
     * the activity finishes.
     */
    private fun onBackClicked(view: View) {
        val navController = findNavController(R.id.nav_host_fragment)
        val handled = navController.navigateUp()
        if (!handled) {
            finish()
        }
    }

    /**
     * Gives each known destination its string title, and a blank title anywhere else.
     */
    private fun onDestinationChanged(controller: NavController, destination: NavDestination, bundle: Bundle?) {
        when (destination.id) {
            R.id.WSVariables -> supportActionBar?.setTitle(getString(R.string.workspace_variables))
            R.id.EditWSVariables -> supportActionBar?.setTitle(getString(R.string.edit_workspace_variables))
            else -> supportActionBar?.setTitle("")
        }
    }

    /**
     * The top inset goes to the app bar. The side and bottom insets, including the keyboard, go to
     * the page host. CONSUMED stops the inner views from adding the same padding again.
     */
    private fun applyWindowInsets(
        appBarLayout: AppBarLayout, navHostFragment: ViewGroup, view: View,
        insetsCompat: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        appBarLayout.setPadding(
            appBarLayout.paddingStart,
            insets.top,
            appBarLayout.paddingEnd,
            appBarLayout.paddingBottom,
        )
        navHostFragment.setPadding(
            insets.left,
            navHostFragment.paddingTop,
            insets.right,
            insets.bottom,
        )
        return WindowInsetsCompat.CONSUMED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this activity, so the same instance survives configuration changes.
        viewModel = ViewModelProvider(this)[FeedInfo::class.java]
        viewModel.setBoard(createArguments())
        setContentView(R.layout.activity_binder_variables)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        // The pages: the variables, and editing them (no navigation resource holds this graph).
        navController.graph = navController.createGraph(startDestination = R.id.WSVariables) {
            fragment<WSVariablesFragment>(R.id.WSVariables) {
                action(R.id.action_WSVariables_to_EditWSVariables) { destinationId = R.id.EditWSVariables }
            }
            fragment<EditWorkspaceVariablesFragment>(R.id.EditWSVariables)
        }
        // Must run before supportActionBar is read, which is null until a bar is set.
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { view -> onBackClicked(view) }
        // Uses the default configuration, so Up shows on every page except the start destination
        // WSVariables.
        setupActionBarWithNavController(navController)
        // Sets the titles from string resources on each destination change.
        navController.addOnDestinationChangedListener { controller, destination, bundle ->
            onDestinationChanged(controller, destination, bundle)
        }
        val navigationHostFragment = findViewById<ViewGroup>(R.id.navigation_host_fragment)
        val appBarLayout = findViewById<AppBarLayout>(R.id.appbar_layout)
        // Padding is recomputed whenever the insets change, for example when the keyboard opens.
        ViewCompat.setOnApplyWindowInsetsListener(navigationHostFragment) { view, insets ->
            applyWindowInsets(appBarLayout, navigationHostFragment, view, insets)
        }
    }

    companion object {
        fun createIntent(context: Context, workspaceId: String): Intent {
            val intent = Intent(context, WorkspaceVariablesActivity::class.java)
            // An empty id leaves the extra out, and createArguments then falls back to "".
            if (!TextUtils.isEmpty(workspaceId)) {
                intent.putExtra("extra_binder_id", workspaceId)
            }
            return intent
        }
    }
}
