/*
 * The layout is built in code: a vertical LinearLayout holding the group list above a save button.
 * Loading the client groups fills the adapter and checks the user's group ids through a
 * string-keyed SelectionTracker. Saving sends the adapter's selected teams, and a completed save
 * finishes the host activity. Both the key provider and the selection predicate work from the
 * adapter, so the adapter has to exist before the tracker is built.
 */
package clientgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.clientgroup.EditGroupAssignmentViewModel
import app.res.StringRes
import base.BaseFragment
import clientgroups.ClientGroupItemDetailsLookup
import clientgroups.ClientGroupKeyProvider
import clientgroups.ClientGroupSelectionPredicate
import clientgroups.ClientGroupsAdapter
import clientgroups.ClientGroupsTouchListener
import com.belrazo.binder.ui.vo.UserObjectVO
import org.parceler.Parcels
import resource.Resource

/**
 * The client groups a user is in, to change (UserProfileFragment.showTags, with the user as
 * "UserObjectVO"): every group with a check box, the user's groups checked; saving assigns the
 * user to the checked groups (EditGroupAssignmentViewModel, which posts event 236 to the profile).
 */
class Tag : BaseFragment() {

    private lateinit var viewModel: EditGroupAssignmentViewModel
    private lateinit var adapter: ClientGroupsAdapter
    private lateinit var tracker: SelectionTracker<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        viewModel = ViewModelProvider(this).get(EditGroupAssignmentViewModel::class.java)
        // If the arguments or the parcel are missing, the view model gets a null user.
        val vo: UserObjectVO? = Parcels.unwrap(arguments?.getParcelable("UserObjectVO"))
        viewModel.user = vo?.toUserObject()

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        adapter = ClientGroupsAdapter(context)
        list.adapter = adapter
        // Blocked rows are taken by this listener before the tracker sees the tap.
        list.addOnItemTouchListener(ClientGroupsTouchListener(context, list))
        tracker = SelectionTracker.Builder(
            "client_groups", list, ClientGroupKeyProvider(adapter), ClientGroupItemDetailsLookup(list),
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(ClientGroupSelectionPredicate(adapter)).build()
        // The adapter gets the tracker only after it is built, because the builder already needs
        // the adapter for its key provider and predicate.
        adapter.tracker = tracker
        // A height of 0 with weight 1 makes the list take all the height the button leaves.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val save = Button(context)
        save.setText(StringRes.save)
        // Saves whatever is checked at the moment of the tap, even if the load has not finished
        // yet.
        save.setOnClickListener { viewModel.updateGroups(adapter.getSelectedTeams()) }
        root.addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        viewModel.loadStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> showProgress()
                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    // The groups go into the adapter before the user's ids are selected, and the
                    // full redraw then shows the new rows with their checks.
                    adapter.setTeams(viewModel.groups)
                    viewModel.selectedTeamIds.forEach { tracker.select(it) }
                    adapter.notifyDataSetChanged()
                }
                else -> hideProgress()
            }
        }
        viewModel.saveStatus.observe(viewLifecycleOwner) { resource ->
            when (resource.status) {
                Resource.ResourceStatus.REQUESTING -> showProgress()
                Resource.ResourceStatus.COMPLETED -> {
                    hideProgress()
                    // Finishes the whole host activity rather than popping this fragment.
                    requireActivity().finish()
                }
                else -> hideProgress()
            }
        }
        // Loading starts after both observers are in place, so the REQUESTING state shows
        // progress.
        viewModel.loadClientGroups()
        return root
    }
}
