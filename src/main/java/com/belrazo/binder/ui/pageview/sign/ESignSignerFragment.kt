/*
 * Lets the user assign a member to each signer of a signature file, then start or resend a signing
 * request. onCreate reads the binder and file ids from the arguments and builds the file and
 * destination board. onViewCreated fills a SignerAdapter with the file's signees and attaches this
 * fragment to the presenter as its view. Choosing a signer launches ReassignMemberActivity, and
 * the picked user passes eligibility and membership checks before adapter.updateSignerMember
 * records it. An activity-scoped ESignViewModel carries the edit state, workflow info and chosen
 * file on to NewESignFragment.
 */
package com.belrazo.binder.ui.pageview.sign

import base.BaseActivity
import mvp.MvpFragment
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attachment.SelectSignersForContentPresenter
import attachment.SelectSignersView
import app.interactor.ResultCallback
import app.model2.Binder2
import app.model2.Board
import app.model2.Submission
import app.model2.User
import app.model2.WorkflowRole
import app.res.LayoutRes
import app.res.MenuRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.BinderActionUtil
import app.util2.BinderUtil
import parcel.ParcelUtil
import core.AppContext
import contact.ContactInfo
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import dialog.AlertDialogBuilder

/**
 * Serves as the adapter's action listener, the presenter's view and the host's back-press
 * listener. adapter is set only in onViewCreated and nextMenuItem only in onCreateOptionsMenu, so
 * any method touching them needs those to have run first.
 */
class ESignSignerFragment :
    MvpFragment<SelectSignersForContentPresenter>(),
    SignerAdapter.SignerActionListener,
    SelectSignersView,
    BaseActivity.BackPressListener {

    private lateinit var orgBinderId: String
    private lateinit var dstBinderId: String
    private lateinit var signatureFileId: String
    private lateinit var eSignViewModel: ESignViewModel

    /**
     * Built in onCreate from just two ids; its isSignByOrder, signees and name are read later
     * without being loaded here.
     */
    lateinit var signatureFile: Binder2
    internal lateinit var adapter: SignerAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Replaced in onSignatureFileSelected when the board is local, so later reassign intents use
     * the new board.
     */
    private lateinit var dstBinder: Board
    private lateinit var nextMenuItem: MenuItem

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches the created state; results are routed to onReassignActivityResult.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onReassignActivityResult(it)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val args = arguments
        // Scoped to the activity, so other fragments of the same activity that fetch
        // ESignViewModel this way share one instance.
        eSignViewModel =
            ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)

        presenter = SelectSignersForContentPresenter()
        // Started here and stopped in onDestroy; the view is attached later, in onViewCreated.
        presenter.onStart(null)
        // A missing bundle or key yields an empty string, so these lateinit ids are always
        // initialized after onCreate.
        orgBinderId = args?.getString("extra_args_content_library_orginal_binder_id", "") ?: ""
        dstBinderId = args?.getString("extra_args_content_library_dst_binder_id", "") ?: ""
        signatureFileId = args?.getString("extra_args_content_library_esign_file_id", "") ?: ""
        signatureFile = Binder2().apply {
            setObjectId(orgBinderId)
            setItemId(signatureFileId)
        }
        dstBinder = Board(dstBinderId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_select_signer, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(ViewIds2.select_signer_recycler)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The listener, board and order flag are set on the adapter before the signees are added.
        adapter = SignerAdapter().apply {
            recyclerView.adapter = this
            mActionListener = this@ESignSignerFragment
            binder = dstBinder
            ordered = signatureFile.isSignByOrder
        }
        adapter.addSigners(signatureFile.signees)
        // Attached last, once recyclerView and adapter exist.
        presenter.attachView(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Cleared first so the menu shows only this fragment's items.
        menu.clear()
        inflater.inflate(MenuRes.menu_content_library_esign, menu)
        val nextItem = menu.findItem(ViewIds2.menu_content_library_esign_next)
        nextMenuItem = nextItem
        val nextView =
            ActionTextView(requireContext()).apply {
                text = getString(StringRes.Next)
                // Menu items with a custom action view do not reach onOptionsItemSelected on their
                // own, so the click forwards the item by hand.
                setOnClickListener {
                    onOptionsItemSelected(nextMenuItem)
                }
            }
        nextItem.actionView = nextView
        // Next is re-enabled each time the menu is created.
        setNextEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds2.menu_content_library_esign_next) {
            val allSigners = adapter.signers
            // Three outcomes: a signer that is neither locked nor has an originator opens the
            // missing-signers dialog; otherwise, if any signer is still unlocked, signing starts;
            // otherwise every signer is locked and Next is disabled. Example: one locked signer
            // plus one with an originator starts signing.
            if (!areAllSignersReady(allSigners)) {
                showIncompleteSignersDialog()
            } else if (!areAllSignersSigned(allSigners)) {
                // The last argument is true when the content was edited or has no pages.
                presenter.startSigning(
                    orgBinderId,
                    dstBinderId,
                    signatureFileId,
                    allSigners,
                    signatureFile.name,
                    eSignViewModel.isEdited || eSignViewModel.hasNoPages()
                )
            } else {
                setNextEnabled(false)
            }
        }
        // Returns the superclass result even after handling Next.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Member picked for a signer through request code 143
        if (resultCode == -1 && requestCode == 143) {
            val parcelable: Parcelable? =
                data?.let {
                    // API 33 added the typed getParcelableExtra; older versions use the untyped
                    // form.
                    if (Build.VERSION.SDK_INT >= 33) {
                        it.getParcelableExtra("BinderMemberVO", Parcelable::class.java)
                    } else {
                        it.getParcelableExtra<Parcelable>("BinderMemberVO")
                    }
                }
            val vo: BinderMemberVO = ParcelUtil.unwrap(parcelable)
            // The member is applied only when the result also carries signer_id.
            data?.getStringExtra("signer_id")?.let { signerId ->
                adapter.updateSignerMember(signerId, vo.toBinderMember())
            }
        }
    }

    /**
     * The current assignee id is the originator's userId, or its email when the userId is null or
     * empty, and null when there is no originator.
     */
    private fun createReassignIntent(signee: Submission): Intent {
        val intent = Intent(hostActivity, ReassignMemberActivity::class.java)
        val extras = Bundle()
        extras.putInt("invite_type", 28)
        extras.putBoolean("is_create_edit", true)
        val originatorId =
            signee.originator?.let { user ->
                user.userId.takeUnless { it.isNullOrEmpty() }
                    ?: user.email
            }
        extras.putString("current_assignee_user_id", originatorId)
        extras.putParcelable(
            "BinderObjectVO",
            ParcelUtil.wrap(BinderObjectVO.from(dstBinder))
        )
        // proceedWithUser reads signer_id from the result data to pick the row to update.
        extras.putString("signer_id", signee.id)
        extras.putBoolean("is_role_support", eSignViewModel.canInviteAssignees())
        extras.putBoolean("is_role_enable", true)
        intent.putExtras(extras)
        return intent
    }

    /**
     * Returns true for an empty list, so with no signers Next ends up disabled.
     */
    private fun areAllSignersSigned(signers: List<Submission>): Boolean {
        return signers.all { it.isLocked }
    }

    /**
     * A signer counts as ready if it is locked or already has an originator; an empty list also
     * returns true.
     */
    private fun areAllSignersReady(signers: List<Submission>): Boolean {
        return signers.all { it.isLocked || it.originator != null }
    }

    private fun showIncompleteSignersDialog() {
        // context!! throws if the fragment is detached when the dialog is requested.
        val builder = AlertDialogBuilder(context!!)
        builder.setTitleRes(StringRes.missing_signers_title)
            .setMessageRes(StringRes.missing_signers_message)
            .setNegativeButton(StringRes.dismiss, null)
        builder.showDialog()
    }

    /**
     * Does nothing if the item has no action view; requires onCreateOptionsMenu to have set
     * nextMenuItem.
     */
    private fun setNextEnabled(enabled: Boolean) {
        nextMenuItem.actionView?.isEnabled = enabled
    }

    /**
     * Turning the switch on always enables Next. Turning it off enables Next only while some
     * signer is unlocked; with two locked signers it is disabled.
     */
    override fun onSwitchToggled(enabled: Boolean) {
        if (enabled) {
            setNextEnabled(true)
        } else {
            val allSigners = adapter.signers
            val areAllSigned =
                allSigners
                    .all {
                        it.isLocked
                    }
            setNextEnabled(!areAllSigned)
        }
    }

    /**
     * The network flag picks both the title and the message; Retry resends through
     * submitSignatureRequest.
     */
    override fun showSubmitError(isNetworkError: Boolean) {
        val errorText =
            if (isNetworkError) {
                AppContext.getString(StringRes.network_error_title)
            } else {
                AppContext.getString(StringRes.submit_failed_title)
            }
        val messageText =
            if (isNetworkError) {
                AppContext.getString(StringRes.network_error_message)
            } else {
                AppContext.getString(StringRes.submit_failed_message)
            }
        val builder = AlertDialogBuilder(context!!)
        builder.setTitle(errorText)
            .setMessageText(messageText)
            .setNegativeButton(StringRes.dismiss, null)
            .setPositiveButton(StringRes.retry) { dialog, index ->
                submitSignatureRequest(dialog, index)
            }
        builder.showDialog()
    }

    override fun close() {
        hostActivity?.finish()
    }

    /**
     * Resends with the current adapter.signers, skipping the readiness checks done in
     * onOptionsItemSelected.
     */
    private fun submitSignatureRequest(dialog: DialogInterface, which: Int) {
        presenter.startSigning(
            orgBinderId,
            dstBinderId,
            signatureFileId,
            adapter.signers,
            signatureFile.name,
            eSignViewModel.isEdited || eSignViewModel.hasNoPages()
        )
    }

    override fun onSignatureFileSelected(file: Binder2) {
        eSignViewModel.signature = file
        // cachedOwnerId gets the file id and cachedStepOrder gets the original binder id, as the
        // names stand.
        eSignViewModel.cachedOwnerId = signatureFileId
        eSignViewModel.cachedStepOrder = orgBinderId
        // The flag is cleared first, so workflowInfo is copied from the file at most once each
        // time fillInfoFromFile is set.
        if (eSignViewModel.fillInfoFromFile) {
            eSignViewModel.fillInfoFromFile = false
            val source =
                when {
                    // With no pages the source is the current step's base object; the cast throws
                    // if that step or object is null or is not a Binder2.
                    eSignViewModel.hasNoPages() -> eSignViewModel.currentStep?.baseObject as Binder2
                    else -> file
                }
            eSignViewModel.workflowInfo.apply {
                name = source.name
                description = source.description2
                hasCustomFolder = source.hasCustomFolder()
                customFolderName = source.customFolderName
                // A zero due date leaves dueDate unchanged. Otherwise it is copied as-is when
                // commit-ready or when there are no pages, and recomputed by computeDueDate only
                // when pages exist and the view model is not commit-ready.
                if (source.dueDate != 0L) {
                    dueDate =
                        if (eSignViewModel.isCommitReady) {
                            source.dueDate
                        } else {
                            if (!eSignViewModel.hasNoPages()) {
                                eSignViewModel.computeDueDate(source.dueDate, source.isExcludeWeekends)
                            } else {
                                source.dueDate
                            }
                        }
                }
                // The timeframe and weekend flag always come from the selected file, even when
                // source is the step's object.
                dueInTimeframe = file.getDueInTimeframe()
                excludeWeekends = file.isExcludeWeekends
            }
        }
        val fm = parentFragmentManager
        // A local board is swapped for the board named by the file's objectId, so NewESignFragment
        // and the view model get that id.
        if (dstBinder.isLocal) {
            dstBinderId = file.objectId
            dstBinder = Board(file.objectId)
            eSignViewModel.binder = dstBinder
        }
        // Added to the back stack so back navigation returns to this signer list.
        fm.beginTransaction()
            .replace(
                ViewIds2.fragment_container,
                NewESignFragment.Factory.create(dstBinderId),
                "new_Esign"
            ).addToBackStack(null)
            .commit()
    }

    override fun onSignerChosen(signer: Submission) {
        val intent = createReassignIntent(signer)
        intent.putExtra("signer_id", signer.id)
        // The outcome arrives in onReassignActivityResult through resultLauncher.
        resultLauncher.launch(intent)
    }

    private fun onReassignActivityResult(result: ActivityResult?) {
        // Only an OK result with data is handled; a missing contact extra throws on the !! below.
        if (result != null && result.resultCode == -1 && result.data != null) {
            val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
            val newMember =
                result
                    .data!!
                    .getParcelableExtra<ContactInfo<*>>("contact")!!
                    .getObject() as User?
            if (!dstBinder.isTypeOne && newMember != null && TextUtils.isEmpty(newMember.email)) {
                BinderActionUtil.checkAssigneeEligibility(
                    requireActivity(),
                    newMember,
                    object : ResultCallback<Boolean> {
                        override fun onCompleted(response: Boolean?) {
                            // Proceeds on any completion, whatever the Boolean response.
                            proceedWithUser(newMember, result, isBoardMember, isTeamBoardMember)
                        }

                        override fun onError(
                            errorCode: Int,
                            message: String?
                        ) {
                            // Error code 3000 selects the network-error wording; any other code
                            // selects the submit-failed wording.
                            showSubmitError(errorCode == 3000)
                        }
                    }
                )
            } else {
                proceedWithUser(newMember, result, isBoardMember, isTeamBoardMember)
            }
        }
    }

    /**
     * A user already assigned to a signer, or a WorkflowRole, updates the row directly. A
     * non-member is applied only after the leave dialog is confirmed. A member is applied at once,
     * after a not-supported dialog when they are a team board member.
     */
    private fun proceedWithUser(
        item: User?,
        result: ActivityResult,
        isBoardMember: Boolean,
        isTeamBoardMember: Boolean
    ) {
        // Users already assigned to a signer, and roles, are applied directly
        val existingSigner =
            adapter.signers.find { it.originator != null && it.originator?.userId == item?.userId }
        if (existingSigner == null && item !is WorkflowRole) {
            if (!isBoardMember) {
                AndroidUtils.showLeaveDialog(
                    requireContext()
                ) { _, _ -> applyResultOnConfirm(result, item) }
            } else {
                if (isTeamBoardMember) {
                    AndroidUtils.showNotSupportedDialog(
                        requireContext(),
                        item?.isClient() ?: false,
                        BinderUtil.isAttachmentsReady(item)
                    )
                }
                // item!! throws if the contact held no user.
                result.data?.getStringExtra("signer_id")?.let { signerId ->
                    adapter.updateSignerMember(signerId, item!!)
                }
            }
        } else {
            result.data?.getStringExtra("signer_id")?.let { signerId ->
                adapter.updateSignerMember(signerId, item!!)
            }
        }
    }

    /**
     * Runs from the leave dialog's confirm action.
     */
    private fun applyResultOnConfirm(result: ActivityResult, item: User?) {
        result.data?.getStringExtra("signer_id")?.let { signeeId ->
            adapter.updateSignerMember(signeeId, item!!)
        }
    }

    /**
     * Returns true on every back press, whatever the signer state.
     */
    override fun onBackPressed(): Boolean {
        return true
    }

    companion object Factory {
        /**
         * Copies arg into a new Bundle, so later changes to the caller's bundle do not reach the
         * fragment's arguments.
         */
        fun newInstance(arg: Bundle?): ESignSignerFragment {
            val extras = Bundle()
            extras.putAll(arg)
            val fragment = ESignSignerFragment()
            fragment.arguments = extras
            return fragment
        }
    }
}
