/*
 * Read-only page for the workspace variables. It sets up the action bar like the edit page does,
 * and turns the next menu item into an Edit text that moves to the edit destination. It then
 * styles the list: side margins from a dimension, a linear layout manager and dividers in the list
 * line color. Only after that is the display content set. The activity's navigation graph must
 * contain the action it navigates with.
 */
package com.belrazo.binder.ui.wsvariables

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.belrazo.binder.ui.widget.ActionTextView
import res.R

class WSVariablesFragment : BaseVariablesFragment() {
    /**
     * Assigned only in onCreateMenu, so it is uninitialized until the menu is created.
     */
    private lateinit var editMenuItem: MenuItem

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No top-level destinations, so Up shows even on this start page; the activity's toolbar
        // handler finishes when navigateUp fails.
        val appBarConfiguration =
            AppBarConfiguration.Builder(setOf<Int>())
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener(AppBarConfiguration.OnNavigateUpListener { false })
                .build()
        (requireActivity() as AppCompatActivity).setupActionBarWithNavController(
            findNavController(),
            appBarConfiguration,
        )
        // Bound to viewLifecycleOwner and RESUMED, so the menu appears only while the view is
        // resumed and is removed with it.
        requireActivity().addMenuProvider(
            object : MenuProvider {
                override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                    menuInflater.inflate(R.menu.menu_edit_board, menu)
                    editMenuItem = menu.findItem(R.id.menu_item_next)
                    val context = requireContext()
                    val editTextView =
                        ActionTextView(context).apply {
                            text = getString(R.string.Edit)
                            // The label points at the fragment, whose NavController holds the
                            // action declared in the activity's graph.
                            setOnClickListener {
                                this@WSVariablesFragment
                                    .findNavController()
                                    .navigate(R.id.action_WSVariables_to_EditWSVariables)
                            }
                        }
                    editMenuItem.actionView = editTextView
                }

                // Claims every item as handled; the Edit tap is handled by the action view's
                // listener.
                override fun onMenuItemSelected(menuItem: MenuItem): Boolean = true
            },
            viewLifecycleOwner,
            Lifecycle.State.RESUMED,
        )

        val recyclerView = getRecyclerView()
        // Assumes the list sits in a ConstraintLayout; reassigning the changed parameters makes
        // the new margins take effect.
        val layoutParams = recyclerView.layoutParams as ConstraintLayout.LayoutParams
        // getDimension returns pixels as a float, and toInt drops the fraction, so 16.6 becomes
        // 16.
        val pageMarginPrimary =
            recyclerView.resources.getDimension(R.dimen.list_page_padding_primary).toInt()
        layoutParams.setMargins(pageMarginPrimary, 0, pageMarginPrimary, 0)
        recyclerView.layoutParams = layoutParams
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        // The divider follows the layout manager's orientation, vertical by default, so a line is
        // drawn between rows.
        val dividerItemDecoration = DividerItemDecoration(requireContext(), layoutManager.orientation)
        dividerItemDecoration.setDrawable(ColorDrawable(ContextCompat.getColor(view.context, R.color.line_list_primary)))
        recyclerView.addItemDecoration(dividerItemDecoration)
        // Set after the layout manager so the content lands in a configured list.
        getVariablesView().setContent(getDisplayContent())
    }
}
