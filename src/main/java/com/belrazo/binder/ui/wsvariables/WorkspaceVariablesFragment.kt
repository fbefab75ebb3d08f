/*
 * Shows the variables read-only through the base fragment and adds a Next action that moves to
 * role assignment in the same container. Before showing them, it makes sure the shared FeedInfo
 * has a board for the binder held by CreateFlowViewModel.
 */
package com.belrazo.binder.ui.wsvariables

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import app.model2.Board
import app.res.StringRes
import app.res.ViewIds2
import com.belrazo.binder.ui.flowlibrary.AssignRolesFragment
import com.belrazo.binder.ui.widget.ActionTextView
import flow.ui.CreateFlowViewModel

/**
 * First page of a new flow conversation whose template has workspace variables
 * (CreateFlowConversationActivity): the template's workspace variables; Next goes on to the roles
 * (AssignRolesFragment).
 */
class WorkspaceVariablesFragment : BaseVariablesFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val flowViewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        // An existing board is kept, so coming back to this page doesn't replace the board
        // FeedInfo already has.
        if (getViewModel().board == null) {
            getViewModel().board = Board(flowViewModel.binderId)
        }
        // Replaces the layout manager the base fragment set in onCreateView.
        getRecyclerView().layoutManager = LinearLayoutManager(requireContext())
        getVariablesView().setContent(getDisplayContent())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so that menu items added elsewhere don't show beside Next.
        menu.clear()
        val item = menu.add(0, MENU_ITEM_ID_NEXT, 0, StringRes.Next)
        val actionView = ActionTextView(requireContext())
        actionView.setText(getString(StringRes.Next))
        // Clicks on a custom action view don't reach onOptionsItemSelected, so the view handles
        // them itself.
        actionView.setOnClickListener { goToNext() }
        item.actionView = actionView
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun goToNext() {
        // Added to the back stack, so Back from the roles page returns to this page.
        parentFragmentManager.beginTransaction()
            .replace(ViewIds2.fragmentContainer, AssignRolesFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private const val MENU_ITEM_ID_NEXT = 1002

        fun newInstance(): Fragment = WorkspaceVariablesFragment()
    }
}
