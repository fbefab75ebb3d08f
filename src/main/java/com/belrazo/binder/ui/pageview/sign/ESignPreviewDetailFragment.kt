/*
 * Read-only preview of a signature flow before it is sent, reusing SignFlowDetailsFragment with
 * feed sending, editing and list updates turned off. It shares the activity-scoped ESignViewModel,
 * whose flags pick the send button's label and how the detail view is shown. Tapping send either
 * lets BinderActionUtil handle the editing status or commits through the view model. The
 * commit-state LiveData then shows a spinner, closes the flow on success, or drops the spinner on
 * failure. Selecting a file opens ESignActivity in view mode.
 */
package com.belrazo.binder.ui.pageview.sign

import app.esign.flow.SignFlowDetailsFragment
import app.esign.flow.TodoFlowViewHolder
import app.model2.Binder2
import app.model2.BaseObject
import app.model2.Feed
import app.model2.User
import app.event.BusEvent
import app.util2.BinderActionUtil
import resources.R
import com.belrazo.binder.ui.action.ActionState
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.util.Log
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.greenrobot.eventbus.EventBus
import org.parceler.Parcels
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View

/**
 * An [SignFlowDetailsFragment] subclass, use the [ESignPreviewDetailFragment.newInstance] factory method
 * to create an instance of this fragment.
 */
class ESignPreviewDetailFragment : SignFlowDetailsFragment() {

    /**
     * Assigned in onCreateOptionsMenu; stays null until the menu is built, hence the safe calls.
     */
    private var sendMenuItem: MenuItem? = null

    /**
     * Taken from the activity's ViewModelProvider in onCreate, so every fragment in the same
     * activity sees the same commit state.
     */
    private lateinit var viewModel: ESignViewModel

    override fun canSendFeeds(): Boolean = false

    override fun usesToolbar(): Boolean {
        return false
    }

    override fun canEditFeeds(): Boolean = false

    /**
     * When handleEditingStatus reports it handled the tap, it owns the outcome and is given
     * sendAndClose as its callback; only otherwise does the view model commit. The call always
     * continues to the parent handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_send) {
            val handled = BinderActionUtil.handleEditingStatus(requireContext(), viewModel) { sendAndClose() }
            Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: handled=${handled}")
            if (handled.not()) {
                viewModel.commit()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts BusEvent code 213 and then broadcasts the close action that finishes each registered
     * ESignActivity. Finishing its own activity afterwards also covers a host that has no such
     * receiver.
     */
    private fun sendAndClose() {
        EventBus.getDefault().post(BusEvent(this, 213))
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("action_close_page_from_content_library"))
        requireActivity().finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewModelProvider(requireActivity()).apply {
            viewModel = get(ESignViewModel::class.java)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setHasOptionsMenu(true)

        // Observed with the view lifecycle, so updates stop when the view is destroyed and do not
        // touch a menu left from a dead view.
        viewModel.getCommitState().observe(viewLifecycleOwner, Observer {
            when (it) {
                ActionState.COMMITTING -> {
                    // Replacing the action view with a progress bar also removes the clickable
                    // label, so the send cannot be tapped again while committing.
                    sendMenuItem?.setActionView(R.layout.layout_progressbar)
                }

                ActionState.COMMITTED -> {
                    sendAndClose()
                }
                ActionState.FAILED -> {
                    // Clearing the action view leaves the item without the ActionTextView until
                    // onCreateOptionsMenu builds it again.
                    sendMenuItem?.setActionView(null)
                }
                else -> {}
            }
        })
        // Shows a dialog for each error the view model emits, passing the view model so the dialog
        // can act on it.
        viewModel.commitError.observe(viewLifecycleOwner, Observer {
            showCommitErrorDialog(it, requireContext(), viewModel)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.esign_preview, menu)

        sendMenuItem = menu.findItem(R.id.menu_send)
        sendMenuItem?.apply {
            val label: Int
            // Checked in order, so the first true flag wins: an edited and dirty flow reads
            // Update, and a dirty flow step reads Save rather than Done.
            when {
                viewModel.isEdited -> {
                    // Edited
                    label = R.string.Update
                }

                viewModel.isDirty -> {
                    label = R.string.Save
                }

                viewModel.isFlowStep -> {
                    label = R.string.Done
                }

                else -> {
                    label = R.string.Send
                }
            }
            val actionView = ActionTextView(requireContext()).apply {
                text = getString(label)
                setOnClickListener { onSendMenuClicked(it) }
            }
            this.actionView = actionView!!
        }
        updateSendMenu(true)
    }

    private fun onSendMenuClicked(view: View) {
        // Routes label taps through onOptionsItemSelected, so they follow the same edit-check and
        // commit path as the menu item.
        onOptionsItemSelected(sendMenuItem!!)
    }

    private fun updateSendMenu(enabled: Boolean) {
        Log.d("ESignPreviewDetailFragment", "updateSendMenu: enabled=$enabled")
        sendMenuItem?.actionView?.isEnabled = enabled
    }

    /**
     * Feed list callbacks are left empty, so the list shows no feeds even when the parent delivers
     * them.
     */
    override fun setListData(feeds: List<Feed>?) {
    }

    override fun appendFeeds(feeds: List<Feed>?) {
    }

    override fun updateFeeds(feeds: List<Feed>?) {
    }

    /**
     * Always marks the holder read-only and sets hidden from isEdited. embedded and collapsed are
     * only ever set to true here, never reset: a flow step that is waiting for others and not
     * dirty becomes both embedded and collapsed.
     */
    override fun refreshSignatureFile() {
        detailView?.let { holder ->
            (holder as TodoFlowViewHolder).apply {
                readOnly = true
                if (viewModel.isFlowStep && viewModel.isWaitingForOthers) {
                    embedded = true
                }
                if (viewModel.isFlowStep && !viewModel.isDirty) {
                    collapsed = true
                }
                hidden = viewModel.isEdited
            }
        }
    }

    override fun removeFeeds(feeds: List<Feed>?) {
    }

    override fun onDataRefreshed() {
        notifyAdapterChanged()
    }

    /**
     * Ignores both parameters and opens view mode (type 2) for viewModel.signature, passing this
     * fragment's arguments; the "binderId" extra is the signature's own binderId.
     */
    override fun onSelectionChanged(finalFileOrPage: BaseObject?, isFromDDR: Boolean) {
        val context = requireContext()
        val signature = viewModel.signature
        val signatureId = signature?.binderId

        startActivity(ESignActivity.newIntentWithArgs(context, signatureId, signature, 2, arguments))
    }

    companion object {
        /**
         * Writes a "BinderFileVO" entry whatever signatureFile is, while the preparer user and
         * role keys are added only when non-null. binderId, BinderFileVO and edit_org_binder_id
         * use the same keys that ESignActivity's intents use.
         */
        fun newInstance(binderId: String?,
                        signatureFile: Binder2?,
                        workflowBinderId: String?,
                        editor: User?,
                        roleId: String?,
                        originalBinderId: String?,
                        stepId: String?,
                        isPrepare: Boolean
            ): ESignPreviewDetailFragment {
            val args = Bundle().apply {
                putString("binderId", binderId)

                BinderFileVO().apply {
                    copyFrom(signatureFile)
                }.let {
                    putParcelable("BinderFileVO", Parcels.wrap(it))
                }

                editor?.let {
                    val vo = UserObjectVO().apply {
                        copyFrom(editor)
                    }
                    putParcelable("extra_arg_e_sign_preparer_user", Parcels.wrap(vo))
                }

                roleId?.let {
                    putString("extra_arg_e_sign_preparer_role_id", roleId)
                }

                putBoolean("extra_need_clear_focus_for_edittext", true)
                putString("workflow_binder_id", workflowBinderId)
                putString("edit_org_binder_id", originalBinderId)
                putString("workflow_step_id", stepId)
                putBoolean("esign_action_prepare", isPrepare)
            }
            return ESignPreviewDetailFragment().apply { arguments = args }
        }
    }
}
