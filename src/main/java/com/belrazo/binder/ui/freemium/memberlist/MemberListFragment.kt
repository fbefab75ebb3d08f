/*
 * Shows a binder's share-and-members screen as one vertical list made of five section adapters
 * joined in a ConcatAdapter: requesting users, share link, roles, assignee members and viewer
 * members. The data comes from a BinderShareViewModel held at activity scope and keyed by the
 * binder id in the arguments. onCreateView rebuilds the sections and subscribes each one to a
 * LiveData stream, so that stream's changes redraw that section. Taps go through listener objects
 * to the ViewModel, to dialogs, or to other screens through the optional navigator. Status streams
 * report integer codes: 100 shows the progress indicator and 200 shows a success snackbar.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.FragmentNavigator
import contact.ContactInfo
import app.interactor.ResultCallback
import invite.InviteRequest
import binder.members.BinderIdViewModelFactory
import binder.members.BinderShareViewModel
import binder.members.BinderMembersAdapter
import binder.members.MeetRequestCallback
import binder.members.RoleItem
import binder.members.RolesSectionAdapter
import binder.members.ShareLinkAdapter
import binder.members.SignerAdapter
import binder.members.SigneesView
import binder.members.BinderMemberActionListener
import app.model2.BoardUser
import app.model2.User
import app.model2.UserTeam
import app.model2.WorkflowRole
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.BinderActionUtil
import app.util2.UserCapUtil

class MemberListFragment : BaseFragment() {

  companion object {

    /**
     * Each contact lands in exactly one list. User is checked first, then UserTeam, then email. A
     * contact that is neither and has a null email is dropped, so two users and one bare email
     * give users=2, teams=0, emails=1.
     */
    fun buildShareRequest(contactInfos: List<ContactInfo<*>>): InviteRequest {
      val users = mutableListOf<String>()
      val orgs = mutableListOf<String>()
      val emails = mutableListOf<String>()
      for (thisCont in contactInfos) {
        val obj = thisCont.obj
        if (obj is User) {
          users.add(obj.userId)
        } else if (obj is UserTeam) {
          orgs.add(obj.teamId)
        } else {
          thisCont.email?.let {
            emails.add(it)
          }

        }
      }
      return InviteRequest().apply {
        this.setUserIds(users)
        this.setTeamIds(orgs)
        this.setEmails(emails)
      }
    }

    /**
     * Stores the id under "binder_id", the same key the binderId getter reads; a fragment built
     * any other way gets an empty id.
     */
    fun newInstance(binderId: String): MemberListFragment {
      return MemberListFragment().apply {
        arguments = bundleOf("binder_id" to binderId)
      }
    }
  }

  /**
   * Falls back to an empty string when there are no arguments or no key. It is read in onCreate to
   * key the ViewModel factory and again when opening the link editor.
   */
  private val binderId: String
    get() = arguments?.getString("binder_id") ?: ""

  /**
   * Scoped to requireActivity(), so other fragments of the same activity that ask the provider for
   * this class get the same instance.
   */
  internal lateinit var viewModel: BinderShareViewModel

  /**
   * A var because onCreateView replaces it each time the view is made.
   */
  private var concatAdapter = ConcatAdapter()
  private lateinit var requestingUsersSectionAdapter: BinderMembersAdapter
  private lateinit var rolesSectionAdapter: RolesSectionAdapter
  internal lateinit var assigneeMembersAdapter: SigneesView
  internal lateinit var viewerMembersAdapter: SigneesView
  private lateinit var shareLinkAdapter: ShareLinkAdapter

  /**
   * Every navigateTo call goes through a safe call, so while this is null, routing an accepted
   * user, adding a role and editing the link do nothing.
   */
  var navigator: SignerAdapter? = null

  /**
   * Set by launchTeamPicker before the picker starts; onTeamPickerResult ignores any result while
   * it is null.
   */
  internal var pendingUser: BoardUser? = null
  /**
   * Stops shareBinderLink from starting a second fetch while one is outstanding; both callbacks
   * clear it.
   */
  private var inviteInProgress: Boolean = false

  /**
   * Registered as a property initializer, so registration happens while the fragment is
   * constructed, before it is created, as the Activity Result API requires.
   */
  private val teamPickerLauncher =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
      onTeamPickerResult(result)
    }

  private val requestingUserListener = object : BinderMemberActionListener {
    override fun onDecline(user: BoardUser) {
      viewModel.updateUser(user)
    }

    override fun onAccept(user: BoardUser) {
      // The limit is the size of the requesting-user list, with null treated as empty (size 0).
      val limit = viewModel.getUserList().value.orEmpty().size
      val granted = UserCapUtil.maxMemberCount()
      // The dialog shows only for a positive cap below that size. For example, cap 5 with 7 users
      // gives 5 in 1..6, so the dialog reports 7 and 5. A cap of 7 with 7 users, or a cap of 0 or
      // less, goes on to invite.
      if (granted in 1L until limit) {
        MaterialAlertDialogBuilder(requireContext())
          .setTitle(StringRes.member_limit_reached)
          .setMessage(getString(StringRes.member_limit_reached_message, limit, granted))
          .setPositiveButton(StringRes.ok, null)
          .show()
      } else {
          val workflows = user.memberId
          // Invites directly only when the user has a non-empty memberId and no unassigned roles
          // are left (null or empty list). Otherwise it pushes a ChatWrapper screen for the user.
          if (!workflows.isNullOrEmpty() && viewModel.getUnassignedRoles().value.isNullOrEmpty()) {
              viewModel.inviteUser(user)
          } else {
              navigator?.navigateTo( ChatWrapper.newInstance(user), "Invite_Requesting_User" )
          }
      }
    }
  }

  private val roleListener: MeetRequestCallback = object : MeetRequestCallback {
    override fun onRoleRenameRequested(role: WorkflowRole) {
      // The dialog opens in rename mode because it is given the role's current label;
      // RoleRenameCallback receives the trimmed new name.
      showRenameDialog(role.labelText, RoleRenameCallback( this@MemberListFragment, role ))
    }

    override fun onRoleDeleteRequested(roleItem: RoleItem) {
      val count = viewModel.queryRoleUsage(roleItem.role)
      // A role is updated away only when its usage count is zero or less. Any usage shows a dialog
      // that back and outside taps can't dismiss, only OK.
      if (count <= 0) {
        viewModel.updateRole(roleItem.role)
      } else {
        showDeleteConfirm()
      }
    }

    override fun onAddRoleRequested() {
      navigator?.navigateTo(AssignRolesFragment.createFragment(), "Assign_Workflow_Roles")
    }

    private fun showRenameDialog(title: String?, onResult: (name: String) -> Unit) {
      // With no title, the dialog title and button read add and the field starts empty. Otherwise
      // the field is prefilled and fully selected, so typing replaces the old label.
      val isNew = title.isNullOrEmpty()
      val view = layoutInflater.inflate(LayoutRes.dialog_edit_label, null)
      val etLabel = view.findViewById<EditText>(ViewIds2.et_label)
      if (!isNew) {
        etLabel.setText(title)
        etLabel.selectAll()
      }

      val dlg = MaterialAlertDialogBuilder(requireContext())
        .setTitle(if (isNew) StringRes.add else StringRes.rename)
        .setView(view)
        .setPositiveButton(if (isNew) StringRes.add else StringRes.rename) { _, _ ->
          val label = etLabel.text.toString().trim()
          // Input that is empty or only whitespace trims to nothing and closes the dialog without
          // calling onResult.
          if (!TextUtils.isEmpty(label)) {
            onResult(label)
          }
        }
        .setNegativeButton(StringRes.cancel, null)
        .setOnDismissListener {
          // Runs on every dismissal, cancel included, so the keyboard never outlives the dialog.
          FragmentNavigator.hideSoftKeyboard(requireActivity(), etLabel)
        }
        .show()
      // The watcher needs the dialog that show() returns, so it is attached only after show().
      etLabel.addTextChangedListener(ButtonStateWatcher(dlg))
    }

    private fun showDeleteConfirm() {
      MaterialAlertDialogBuilder(requireContext())
        .setTitle(StringRes.cannot_delete_role)
        .setMessage(StringRes.cannot_delete_role_message)
        .setPositiveButton(StringRes.ok) { _, _ ->
        }
        .setCancelable(false)
        .show()
    }

  }

  /**
   * One instance serves both SigneesView sections.
   */
  private val memberActionListener = MemberActionListener(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Arguments are already set by onCreate, so binderId here is the value newInstance stored.
    viewModel = ViewModelProvider(requireActivity(), BinderIdViewModelFactory(binderId))
      .get(BinderShareViewModel::class.java)
  }

  @SuppressLint("NotifyDataSetChanged")
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val root = inflater.inflate(LayoutRes.fragment_member_list, container, false)
    val toolbar = root.findViewById<Toolbar>(ViewIds2.toolbar)
    toolbar.setNavigationOnClickListener(::onNavigateUpClicked)

    val listView = root.findViewById<RecyclerView>(ViewIds2.rv_members)
    listView.layoutManager = LinearLayoutManager(requireContext())

    // A view made again (back from a pushed fragment) gets new sections, not a second copy of them.
    concatAdapter = ConcatAdapter()
    // 1. Requesting Users
    requestingUsersSectionAdapter = BinderMembersAdapter(requireContext(), viewModel.getBinder(), requestingUserListener)
    // The order of the addAdapter calls sets the order of the sections from top to bottom.
    concatAdapter.addAdapter(requestingUsersSectionAdapter)

    // 2. Share Link
    shareLinkAdapter = ShareLinkAdapter(
        requireContext(), 
        viewModel.getBinder(), 
        { onShareLinkClicked(it) }, // Share Click
        { onEditLinkClicked(it) }   // Edit Click
    )
    concatAdapter.addAdapter(shareLinkAdapter)

    // 3. Roles
    rolesSectionAdapter = RolesSectionAdapter(requireContext(), true, roleListener)
    concatAdapter.addAdapter(rolesSectionAdapter)

    // 4. Assignee Members
    assigneeMembersAdapter = SigneesView(
      requireContext(),
      viewModel.getBinder(),
      canEditRole = true,
      memberActionListener
    )
    concatAdapter.addAdapter(assigneeMembersAdapter)

    // 5. Viewer Members
    viewerMembersAdapter = SigneesView(
      requireContext(),
      viewModel.getBinder(),
      canEditRole = false,
      memberActionListener
    )
    concatAdapter.addAdapter(viewerMembersAdapter)


    listView.adapter = concatAdapter
    val progress = root.findViewById<View>(ViewIds2.cpi_progress)

    // Any emission finishes the whole activity, whatever value it carries.
    viewModel.getMembersChanged().observe(viewLifecycleOwner) { requireActivity().finish() }
    viewModel.getUserList().observe(viewLifecycleOwner) {
      requestingUsersSectionAdapter.setMembers(it)
      requestingUsersSectionAdapter.notifyDataSetChanged()
    }
    viewModel.getLinkVisibility().observe(viewLifecycleOwner) {
      // Presence and admin state are read from the ViewModel when the value arrives; only the
      // emitted value decides showLink, which is true when it is 0.
      val presence = viewModel.isLinkEnabled()
      val showLink = it == 0
      val isAdmin = viewModel.isCurrentUserAdmin()
      // The section is redrawn only when updateState returns true.
      if (shareLinkAdapter.updateState(presence, showLink, isAdmin)) {
        shareLinkAdapter.notifyDataSetChanged()
      }
    }

    // Progress is updated before branching, so every status, including errors, also sets the
    // indicator.
    viewModel.getRenameStatus().observe(viewLifecycleOwner) { status ->
      updateProgress(progress, status)
      when (status) {
        200 -> Snackbar.make(root, StringRes.rename_succeeded, Snackbar.LENGTH_SHORT).show()
        else -> handleErrorStatus(status)
      }
    }
    viewModel.getRoleStatus().observe(viewLifecycleOwner) { status ->
      updateProgress(progress, status)
      when (status) {
        200 -> Snackbar.make(root, StringRes.role_updated, Snackbar.LENGTH_SHORT).show()
        else -> handleErrorStatus(status)
      }
    }
    viewModel.getAssignStatus().observe(viewLifecycleOwner, AssignStatusObserver(root))
    viewModel.getUnassignedRoles().observe(viewLifecycleOwner) {
      // The two permission flags are read from the ViewModel each time the role list arrives.
      rolesSectionAdapter.setItems(
        it,
        viewModel.canManageRoles(),
        viewModel.canShareWithOrg()
      )
      rolesSectionAdapter.notifyDataSetChanged()
    }
    // No data is passed; both member sections simply redraw from what their adapters already hold.
    viewModel.getPresenceChanged().observe(viewLifecycleOwner) {
      assigneeMembersAdapter.notifyDataSetChanged()
      viewerMembersAdapter.notifyDataSetChanged()
    }
    viewModel.getPresenceStatus().observe(viewLifecycleOwner, PresenceStatusObserver(toolbar, this))
    viewModel.getUserStatus().observe(viewLifecycleOwner, UserStatusObserver(root))
    viewModel.getInviteStatus().observe(viewLifecycleOwner, InviteStatusObserver(root, this))
    // Redraws every section, plus the share-link section directly.
    viewModel.getMembersRefreshed().observe(viewLifecycleOwner) {
      concatAdapter.notifyDataSetChanged()
      shareLinkAdapter.notifyDataSetChanged()
    }
    return root
  }

  private fun onNavigateUpClicked(v: View) {
    requireActivity().finish()
  }

  // Status 100 means an operation is in progress.
  private fun updateProgress(progressView: View, status: Int) {
    // Any status other than 100, success and errors alike, hides the indicator.
    progressView.isVisible = (status == 100)
  }

  internal fun launchTeamPicker(user: BoardUser) {
    val userId = user.identifier
    // If the user has no entry in the role map, both flags default to true: teams are allowed and
    // the picker is not limited to internal users.
    val info = viewModel.getRoleMap()[userId]
    val supportTeam = info?.isTeamSupported ?: true
    val canDelegate = info?.isExternalAllowed ?: true

    // Stored before the intent is built, because the same field is passed to the helper and later
    // gates the result.
    pendingUser = user
    val intent = BinderActionUtil.createReassignIntent(
      requireActivity(),
      viewModel.getBinder().objectId,
      pendingUser,
      isFromSignature = false,
      isRoleSupport = false,
      isRoleEnable = true,
      isShowTeam = false,
      existUserIds = null,
      showInternalOnly = false
    ).apply {
      // Put after the helper returns, so these values replace anything the helper stored under the
      // same keys. For example, isExternalAllowed false sends arg_is_internal_only true.
      putExtra("is_team_supported", supportTeam)
      putExtra("arg_is_internal_only", !canDelegate)
    }
    teamPickerLauncher.launch(intent)
  }

  private fun onTeamPickerResult(result: ActivityResult) {
    // A result that arrives with no pending user is dropped without calling the reassign handler.
    if (pendingUser == null) return

    val progressListener = ReassignDismissListener(this)
    // The result is handled against the current binder's objectId; the callback gets this fragment
    // and a dismiss listener built from it.
    BinderActionUtil.handleReassignResult(
      result,
      viewModel.getBinder().objectId,
      ReassignResultCallback( this, progressListener )
    )
  }

  private fun onShareLinkClicked(v: View) {
    shareBinderLink()
  }

  private fun onEditLinkClicked(v: View) {
    editWorkspaceLink()
  }

  private fun shareBinderLink() {
    if (inviteInProgress) return

    inviteInProgress = true
    viewModel.fetchShareLink(object : ResultCallback<String?> {
      override fun onSuccess(binderLink: String?) {
        val sendIntent = Intent().apply {
          action = Intent.ACTION_SEND
          // The link is sent as both subject and text, so a null link gives null extras.
          putExtra(Intent.EXTRA_SUBJECT, binderLink)
          type = "text/plain"
          putExtra(Intent.EXTRA_TEXT, binderLink)
        }

        // The chooser opens only if some app can take a plain-text ACTION_SEND. Otherwise nothing
        // is shown, but the guard flag is still cleared.
        if (sendIntent.resolveActivity(requireActivity().packageManager) != null) {
          val shareIntent = Intent.createChooser(sendIntent, getString(StringRes.share_via)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          }
          startActivity(shareIntent)
        }
        inviteInProgress = false
      }

      override fun onError(errorCode: Int, msg: String?) {
        // Error code 3000 gets the default alert; every other code gets an OK alert. In both cases
        // the guard is cleared afterwards.
        if (errorCode == 3000) {
          AndroidUtils.showAlertDefault(requireContext(), null)
        } else {
          AndroidUtils.showOkAlert(requireContext(), null)
        }
        inviteInProgress = false
      }
    })
  }

  private fun handleErrorStatus(status: Int) {
    when (status) {
      // 0, 100 and 200 are not errors, so each status observer can pass every non-200 code here
      // safely. 313 gets the default alert and every other code gets the OK alert.
      0, 100, 200 -> {}
      313 -> AndroidUtils.showAlertDefault(requireContext(), null)
      else -> AndroidUtils.showDefaultOkAlert(requireContext())
    }
  }

  private fun editWorkspaceLink() {
    // Hands the same binderId to the options screen; this does nothing when navigator is null.
    navigator?.navigateTo(FreemiumOptionsFragment.newInstance(binderId), "Edit_Workspace_Link")
  }
}
