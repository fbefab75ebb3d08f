/*
 * Shows two text fields built in code, for a topic and a description. It shares
 * CreateFlowViewModel with its host activity, so values and commit state carry across the
 * activity's pages. The Create menu action copies the trimmed fields into the view model and
 * starts createFlowConversation, and statusLiveData then drives the screen. While committing it
 * shows progress. On success the main window and the new chat open and the activity finishes; on a
 * template switch it just finishes; on failure an alert is shown.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.MepClientInternal
import app.res.StringRes
import base.BaseFragment
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.ActionTextView
import flow.ui.CommitState
import flow.ui.CreateFlowViewModel

/**
 * Last page of a new flow conversation (CreateFlowConversationActivity): the conversation's name
 * and description, prefilled from the template; Create makes the conversation
 * (CreateFlowViewModel.createFlowConversation) and opens it.
 */
class AddDetailsFragment : BaseFragment() {
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var topicView: EditText
    private lateinit var descriptionView: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        topicView = EditText(context)
        topicView.setSingleLine()
        descriptionView = EditText(context)
        root.addView(topicView)
        root.addView(descriptionView)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onCreateOptionsMenu would not run for this fragment and there would be no
        // Create action.
        setHasOptionsMenu(true)
        // Scoped to the activity, not the fragment, so it holds what the earlier pages set.
        viewModel = ViewModelProvider(requireActivity())[CreateFlowViewModel::class.java]
        // Only on first creation, since after re-creation the EditTexts restore what the user
        // typed. A value already in the view model wins over the template's; for example, an empty
        // topic falls back to initTopicValue.
        if (savedInstanceState == null) {
            topicView.setText(viewModel.topic.ifEmpty { viewModel.initTopicValue })
            descriptionView.setText(viewModel.description.ifEmpty { viewModel.initDescriptionValue })
        }
        viewModel.statusLiveData.observe(viewLifecycleOwner) { state ->
            when (state) {
                CommitState.COMMITTING -> showProgress()
                CommitState.COMMITTED -> {
                    hideProgress()
                    MepClientInternal.showMainWindow(getHostContext())
                    val extras = Bundle()
                    extras.putBoolean("extra_show_role_tips", true)
                    // The chat is opened by the title LiveData's value, or by an empty string when
                    // it has none, with extra_show_role_tips in the extras.
                    MepClientInternal.openChatWithArgs(viewModel.titleLiveData.value ?: "", 0, extras, null)
                    requireActivity().finish()
                }
                CommitState.SWITCHING_TEMPLATE -> {
                    hideProgress()
                    requireActivity().finish()
                }
                CommitState.FAILED -> {
                    hideProgress()
                    AndroidUtils.showDefaultOkAlert(requireContext())
                }
                else -> {}
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears other items so Create is the only one. Its custom action view routes the click
        // straight to create, so onOptionsItemSelected is not involved.
        menu.clear()
        val item = menu.add(0, MENU_ITEM_ID_CREATE, 0, StringRes.Create)
        val actionView = ActionTextView(requireContext())
        actionView.setText(getString(StringRes.Create))
        actionView.setOnClickListener { create() }
        item.actionView = actionView
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun create() {
        val topic = topicView.text.toString().trim()
        // A topic that is empty after trimming does nothing and shows no message.
        if (topic.isEmpty()) {
            return
        }
        viewModel.topic = topic
        // The same trimmed text serves as both the topic and the flow name.
        viewModel.flowName = topic
        viewModel.description = descriptionView.text.toString().trim()
        // With no expiry the duration is 0; with one it is the view model's day limit, so a limit
        // of 7 gives 7.
        viewModel.durationDays = if (viewModel.hasExpiry()) viewModel.daysLimitValue else 0
        viewModel.createFlowConversation()
    }

    companion object {
        private const val MENU_ITEM_ID_CREATE = 1001

        fun newInstance(): Fragment = AddDetailsFragment()
    }
}
