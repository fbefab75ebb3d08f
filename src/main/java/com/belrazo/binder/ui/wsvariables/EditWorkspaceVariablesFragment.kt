/*
 * Edit page for the workspace variables, sharing its list and view model with the display page
 * through BaseVariablesFragment. It links the action bar to navigation, puts a Save text in place
 * of the next menu item, shows the edit content, and observes the view model's save status. While
 * a save is requesting, progress shows. Completion passes RESULT_OK to the host activity and
 * closes it. Failure hides progress and opens a yes/no dialog whose yes button saves again.
 */
package com.belrazo.binder.ui.wsvariables

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionTextView
import res.R
import resource.Resource

class EditWorkspaceVariablesFragment : BaseVariablesFragment() {
    /**
     * Assigned only in onCreateMenu, so reading it before the menu is created throws.
     */
    private lateinit var nextMenuItem: MenuItem

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With an empty top-level set no page counts as top level, so Up shows on every page; the
        // fallback returns false, leaving an unpoppable Up unhandled.
        val appBarConfiguration =
            AppBarConfiguration.Builder(setOf<Int>())
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener(AppBarConfiguration.OnNavigateUpListener { false })
                .build()
        (requireActivity() as AppCompatActivity).setupActionBarWithNavController(
            findNavController(),
            appBarConfiguration,
        )
        // Tied to viewLifecycleOwner at RESUMED, so the menu is shown only while this view is
        // resumed and is removed when the view is destroyed.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.menu_edit_board, menu)
                    nextMenuItem = menu.findItem(R.id.menu_item_next)
                    val context = requireContext()
                    val nextTextView =
                        ActionTextView(context).apply {
                            text = getString(R.string.Save)
                            setOnClickListener { getViewModel().save() }
                        }
                    // The custom view takes the taps, so saving runs from its click listener and
                    // not from onMenuItemSelected.
                    nextMenuItem.actionView = nextTextView
                }

                // Reports every item as handled, without acting on it.
                override fun onMenuItemSelected(menuItem: MenuItem): Boolean = true
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED,
        )
        getVariablesView().setContent(getEditContent())
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed and a
        // rebuilt view observes again.
        val data = getViewModel().getSaveStatus()
        data.observe(
            viewLifecycleOwner,
            { resource: Resource<Boolean> ->
                when (resource.status) {
                    Resource.ResourceStatus.REQUESTING -> showProgress()
                    Resource.ResourceStatus.COMPLETED -> {
                        hideProgress()
                        // With no host activity, the result is neither set nor the page closed.
                        getHostActivity()?.let { activity ->
                            activity.setResult(Activity.RESULT_OK)
                            activity.finish()
                        }
                    }
                    Resource.ResourceStatus.FAILED -> {
                        hideProgress()
                        // The second argument is true only when the failure code is 3000; yes
                        // calls save again and no has no listener.
                        AndroidUtils.showYesNoDialog(
                            requireActivity(),
                            resource.code == 3000,
                            { _, _ -> getViewModel().save() },
                            null,
                        )
                    }
                    else -> {}
                }
            },
        )
    }
}
