/*
 * Shows folder templates in a list: observeTemplates clears the view model's folder template data,
 * then observes it and hands each non-null list to the adapter. reloadTemplateList shows the
 * progress view and asks the view model to retrieve folder templates. On success or error it hides
 * progress and refreshes the empty state, and templateList reads the current observed value back.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.interactor.ResultCallback
import app.model2.UserBinder
import com.belrazo.util.Log

class FlowTemplateListFragment : FlowTemplateListFragment2() {

    override fun observeTemplates() {
        // Clearing first keeps the new observer from being handed a list stored by an earlier view
        // before the reload delivers fresh data.
        viewModel.folderTemplateListData.value = null
        viewModel.folderTemplateListData.observe(viewLifecycleOwner) { it ->
            it?.let { templates ->
                templatesAdapter.currentList = templates
                templatesAdapter.notifyDataSetChanged()
            }
        }
    }

    override val templateList: List<UserBinder>?
        get() = viewModel.folderTemplateListData.value as List<UserBinder>?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun reloadTemplateList() {
        Log.d(TAG, "reloadTemplateList: ")
        progress.visibility = View.VISIBLE
        // The response is Void, so the list itself arrives through the observer; both callbacks
        // only end the loading state.
        viewModel.retrieveFolderTemplates(object : ResultCallback<Void> {
            override fun onSuccess(response: Void?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }

            override fun onError(errorCode: Int, message: String?) {
                progress.visibility = View.GONE
                updateEmptyState()
            }
        })
    }

    companion object {
        private const val TAG = "FlowFolderTemplateListFragment"

        fun newInstance(args: Bundle?): Fragment {
            return FlowTemplateListFragment().apply {
                arguments = args
            }
        }
    }
}
