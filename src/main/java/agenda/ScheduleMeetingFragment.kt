/*
 * Shows the meeting's invitee list, with the invitee count in the toolbar title. The
 * ScheduleMeetingViewModel is scoped to the host activity, so this screen displays whatever users
 * other screens added to that same instance. onCreate subscribes to presence, reads the arguments
 * and builds the ContactListController. onViewCreated attaches the list, requests presence and
 * starts observing. setListener has to be called before onCreate, because the listener is handed
 * to the controller there.
 */
package agenda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.model2.UserBinder
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import parcel.ParcelUtil

class ScheduleMeetingFragment : Fragment() {
    private var userBinder: UserBinder? = null
    private var recurringMeetSaveType: Int = 10

    private var listener: ContactListController.ContactActionListener? = null
    private lateinit var inviteHelper: ContactListController

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView

    private var inviteEnabled = true

    private lateinit var viewModel: ScheduleMeetingViewModel

    fun setListener(listener: ContactListController.ContactActionListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val activity = requireActivity()
        // Activity scope lets the invitee list survive this fragment and be shared with other
        // fragments of the same activity.
        viewModel = ViewModelProvider(activity).get(ScheduleMeetingViewModel::class.java)

        viewModel.subscribePresence()

        var inviteMode = 0
        val args = this.arguments
        if (args != null) {
            if (args.containsKey("UserBinderVO")) {
                // The binder arrives as a parcelled UserBinderVO; the !! throws if the key is
                // present but the value unparcels to null.
                val vo =
                    ParcelUtil.fromParcel(args.getParcelable("UserBinderVO")) as UserBinderVO?
                userBinder = vo!!.toUserBinder()
            }

            recurringMeetSaveType = args.getInt("RecurringMeetSaveType", 10)
            inviteEnabled = args.getBoolean("extra_arg_invite_enable", true)
            // When an argument is absent, invites stay enabled and the controller's display mode
            // is 0.
            inviteMode = args.getInt("extra_arg_used_from_where", 0)
        }

        inviteHelper = ContactListController(requireContext(), userBinder, listener)
        inviteHelper.displayMode = inviteMode
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_schedule_meeting_invitees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(ViewIds2.toolbar_schedule_meeting)
        toolbar.setNavigationOnClickListener { onNavigateUp(this, it) }

        recyclerView = view.findViewById(ViewIds2.recyclerView)
        inviteHelper.attachRecyclerView(recyclerView, false)
        inviteHelper.viewMoreEnabled = false

        // Presence is requested for the current users each time the view is created; the results
        // come back through loadedCount.
        viewModel.refreshPresence()

        observeData()
    }

    private fun observeData() {
        viewModel.users.observe(viewLifecycleOwner) { users ->
            toolbar.title = getString(StringRes.Invitees) + " (" + users.size + ")"
            inviteHelper.setMembers(users, inviteEnabled)
        }

        // Each presence batch or update bumps loadedCount. Its value is ignored here; it only
        // prompts the list to redraw with the new statuses.
        viewModel.loadedCount.observe(viewLifecycleOwner) { loadedCount: Int? -> inviteHelper.refresh() }
    }

    private fun onNavigateUp(fragment: ScheduleMeetingFragment, view: View) {
        fragment.requireActivity().onBackPressed()
    }

    companion object
}
