/*
 * Polls the waiting room roster until the host decides, then joins, leaves or shows why it cannot.
 * onStart fetches the roster through JoinMeetingViewModel. The rosterState observer either passes
 * the result to handleRoster or, on errors other than 106 and 404, posts the fetch again after
 * 2000 ms. handleRoster posts it again while the status is undecided. The approved and rejected
 * flags record the decision, so onDestroyView sends a leave request only when none was reached.
 * onStop clears the handler, so polling pauses while the screen is hidden and restarts from
 * onStart.
 */
package com.belrazo.mepsdk.waiting

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.callbacks.WaitingStatus as WaitStatus
import app.call.util.MeetUtil
import app.color.ThemeColors
import app.model2.SessionRoster
import app.model2.UserBinder
import app.res.ColorRes
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.BinderNavigator
import app.util2.ViewModelFactory
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import meeting.JoinMeetingData
import meeting.join.JoinMeetingViewModel
import resource.Resource
import base.BaseFragment

class WaitingRoomFragment : BaseFragment() {

    /**
     * The view model is created on first use and scoped to this fragment, so ViewModelProvider
     * returns the same instance after configuration changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance())[JoinMeetingViewModel::class.java]
    }
    private var userBinder: UserBinder? = null
    private var joinMeetingData: JoinMeetingData? = null

    /**
     * These are set once the host's decision is known. onDestroyView checks them so that a decided
     * user is not sent a leave request.
     */
    private var rejected = false
    private var approved = false

    /**
     * Every delayed roster fetch is posted here, so one removeCallbacksAndMessages(null) cancels
     * all of them.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Fetches the waiting room roster; re-posted while the host has not decided yet
    private val joinRunnable = Runnable {
        // The fields are copied into locals so the null checks allow smart casts. If either
        // argument is missing, the fetch is skipped and nothing posts it again.
        val userBinderLocal = userBinder
        val joinMeetingDataLocal = joinMeetingData
        if (userBinderLocal != null && joinMeetingDataLocal != null) {
            viewModel.fetchLatestWaitingRoomUsers(
                joinMeetingDataLocal.meetingId,
                userBinderLocal.binderId,
                userBinderLocal.innerBoard.objectId
            )
        }
    }

    companion object {
        private const val TAG = "WaitingRoomFragment"

        /**
         * Copies the activity's extras into a new Bundle. A null input gives an empty bundle, and
         * onCreate then leaves both fields null.
         */
        fun newInstance(args: Bundle?): Fragment {
            val fragment = WaitingRoomFragment()
            val bundle = Bundle()
            if (args != null) {
                bundle.putAll(args)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            userBinder =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("meet", UserBinder::class.java)
                } else {
                    it.getParcelable<Parcelable>("meet") as? UserBinder
                }
            joinMeetingData =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    it.getParcelable("join_meeting_data", JoinMeetingData::class.java)
                } else {
                    it.getParcelable<Parcelable>("join_meeting_data") as? JoinMeetingData
                }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_waiting_room, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaves only when no leave request is running or has succeeded, which means there is no
        // state yet or the last one failed.
        val status = viewModel.leaveState.value
        if (status == null || status.status == Resource.ResourceStatus.FAILED) {
            // A configuration change rebuilds the view without leaving the room, so it is skipped
            // here.
            if (!approved && !rejected && activity?.isChangingConfigurations != true) {
                val userBinderLocal = userBinder
                if (userBinderLocal != null) {
                    viewModel.leaveWaitingRoom(userBinderLocal.innerBoard.objectId)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Fetches right away on each start, because onStop removed any pending delayed fetch.
        joinRunnable.run()
    }

    override fun onStop() {
        super.onStop()
        // Passing null removes every pending callback and message on this handler, including
        // queued joinRunnable posts.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The arrow goes through the activity so it shows the same leave confirmation as the back
        // key.
        view.findViewById<Toolbar>(ViewIds2.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        view.findViewById<TextView>(ViewIds2.tv_meet_name).apply {
            text = userBinder?.displayName
            visibility = View.GONE
        }

        view.findViewById<Button>(ViewIds2.btn_leave).setOnClickListener {
            showLeaveDialog(requireContext())
        }
        observeViewModel()
    }

    fun confirmLeave() {
        showLeaveDialog(requireContext())
    }

    private fun observeViewModel() {
        viewModel.leaveState.observe(viewLifecycleOwner) { status ->
            when (status.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    showProgress()
                }

                // A failed leave also closes the screen, so the user is never stuck after pressing
                // leave.
                Resource.ResourceStatus.COMPLETED, Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    activity?.finish()
                }

                else -> {
                    hideProgress()
                }
            }
        }
        viewModel.rosterState.observe(viewLifecycleOwner) { status ->
            if (status.status == Resource.ResourceStatus.COMPLETED) {
                handleRoster(status.data)
            } else if (status.status == Resource.ResourceStatus.FAILED) {
                // Codes 106 and 404 stop polling and show a dialog. Any other failure retries the
                // fetch after 2000 ms.
                if (status.errorCode == 106) {
                    showErrorDialog(requireContext(), status.errorCode)
                } else if (status.errorCode == 404) {
                    showClosedDialog(requireContext())
                } else {
                    handler.postDelayed(joinRunnable, 2000)
                }
            }
        }
        viewModel.joinState.observe(viewLifecycleOwner) { status ->
            when (status.status) {
                Resource.ResourceStatus.REQUESTING -> {
                    showProgress()
                }

                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    // A successful join ends the waiting room.
                    requireActivity().finish()
                }

                Resource.ResourceStatus.FAILED -> {
                    hideProgress()
                    showErrorDialog(requireContext(), status.errorCode)
                }

                else -> {
                    hideProgress()
                }
            }
        }
    }

    private fun handleRoster(rosterList: List<SessionRoster>) {
        // A null status (no entry found, or the roster was deleted) and blocked both count as
        // rejected. Approved starts the join. Any other value posts another fetch in 2000 ms.
        val rosterHost = MeetUtil.findHost(rosterList)
        when (val status = rosterHost?.waitingUserStatus) {
            null -> {
                Log.i(TAG, "Session roster is deleted")
                rejected = true
                showRejectedDialog(requireContext())
            }

            WaitStatus.blocked -> {
                Log.i(TAG, "Wait status = $status")
                rejected = true
                showRejectedDialog(requireContext())
            }

            WaitStatus.approved -> {
                Log.i(TAG, "Wait status = $status")
                // This is set before joining so that onDestroyView sends no leave request when the
                // screen finishes.
                approved = true
                joinMeetingData?.let {
                    // If BinderNavigator.openChatIfEligible returns true, this screen just
                    // finishes. Otherwise the view model joins, and the joinState observer handles
                    // the outcome.
                    if (!BinderNavigator.openChatIfEligible(userBinder,
                            context,
                            it.email,
                            it.password,
                            null,
                            it.meetingId)
                    ) {
                        viewModel.joinMeeting(it.meetingId, null, it.email, it.password)
                    } else {
                        activity?.finish()
                    }
                }
            }

            else -> {
                Log.v(TAG, "Wait status = $status")
                handler.postDelayed(joinRunnable, 2000)
            }
        }
    }

    private fun showErrorDialog(context: Context, errorCode: Int) {
        // Code 4 gives the join error and 106 the waiting room error; any other code gives the
        // general message. The dialog cannot be cancelled, and OK finishes the activity.
        val msg = when (errorCode) {
            4 -> context.getString(StringRes.join_error)
            106 -> context.getString(StringRes.waiting_room_error)
            else -> context.getString(StringRes.general_error_try_again)
        }
        AlertDialogBuilder(context)
            .setMessage(msg)
            .setPositiveButton(StringRes.ok) { _, _ ->
                requireActivity().finish()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * The leave button is tinted with the error color. Confirming only requests the leave; the
     * leaveState observer then finishes the activity.
     */
    private fun showLeaveDialog(context: Context) {
        AlertDialogBuilder(context)
            .setMessage(StringRes.leave_waiting_room_message)
            .setPositiveButton(
                AndroidUtils.colorize(
                    getString(StringRes.leave),
                    ThemeColors.getColor(requireContext(), ColorRes.error_color, 0)
                )
            ) { _, _ ->
                userBinder?.let { viewModel.leaveWaitingRoom(it.innerBoard.objectId) }
            }
            .setNegativeButton(StringRes.cancel, null)
            .show()
    }

    /**
     * Shown for error 404 from the roster fetch. Polling has stopped, and because the dialog
     * cannot be cancelled, OK is the only way out.
     */
    private fun showClosedDialog(context: Context) {
        AlertDialogBuilder(context)
            .setTitle(StringRes.meeting_closed_title)
            .setMessage(StringRes.meeting_closed_message)
            .setPositiveButton(StringRes.ok) { _, _ ->
                requireActivity().finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun showRejectedDialog(context: Context) {
        // Confirming the dialog finishes the activity.
        MeetUtil.showConfirmDialog(context) { _, _ ->
            requireActivity().finish()
        }
    }
}
