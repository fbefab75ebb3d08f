/*
 * Builds a screen in code that lists the client group's members, each with a check box that starts
 * checked. On save, only the still-checked members go to the shared view model's
 * updateClientMembers, and the back stack is popped. The list is copied from viewModel.managers on
 * each onCreateView. The checked set holds user ids. The adapter reads both collections directly,
 * so a row's state lives in the set rather than in the recycled check boxes, and survives
 * scrolling.
 */
package app.clientgroup

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model2.GroupMember
import app.model2.User
import app.res.StringRes
import app.util2.DisplayNameUtils
import base.BaseFragment
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder

/**
 * Edits the clients of the client group shown by [ClientGroupProfileFragment]: each current
 * client has a check box, and saving keeps the checked ones (ClientGroupProfileViewModel
 * .updateClientMembers), then goes back to the profile, which reloads its members.
 */
class EditClientFragment : BaseFragment() {

    private lateinit var viewModel: ClientGroupProfileViewModel
    private val clients = ArrayList<GroupMember>()
    private val checked = HashSet<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to the activity, so this screen gets the same view model instance as the profile
        // screen. A fragment scope would give a separate instance.
        viewModel = ViewModelProvider(requireActivity()).get(ClientGroupProfileViewModel::class.java)
        // Cleared first because onCreateView runs again whenever the view is recreated. Without
        // the clears, members and ids would be added a second time.
        clients.clear()
        clients.addAll(viewModel.managers)
        checked.clear()
        // Every client starts checked, so saving without changes passes all of them back.
        clients.forEach { checked.add(it.userId) }

        val context = inflater.context
        // Converts 16 dp to pixels. For example, at density 2.0 this is 32 px, and the title's
        // bottom padding is half that, 16 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(0xFFFFFFFF.toInt())
        // Makes the root clickable, so taps on its empty background are handled here and not
        // passed to views behind it.
        root.isClickable = true

        val title = TextView(context)
        title.text = getString(StringRes.clients_count, clients.size)
        title.setPadding(pad, pad, pad, pad / 2)
        root.addView(title)

        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = ClientAdapter()
        // A height of 0 with weight 1 makes the list take all the height left between the title
        // and the save button.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val save = Button(context)
        save.setText(StringRes.save)
        save.setOnClickListener {
            // Filters in list order, so the saved members keep their displayed order. If every box
            // is unchecked, an empty list is passed.
            viewModel.updateClientMembers(clients.filter { checked.contains(it.userId) })
            parentFragmentManager.popBackStack()
        }
        root.addView(save, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return root
    }

    private inner class ClientAdapter : RecyclerView.Adapter<ClientHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClientHolder {
            val context = parent.context
            val pad = (16 * parent.resources.displayMetrics.density).toInt()
            val size = (36 * parent.resources.displayMetrics.density).toInt()
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(pad, pad / 2, pad, pad / 2)
            val avatar = MXCoverView(context)
            row.addView(avatar, LinearLayout.LayoutParams(size, size))
            val name = TextView(context)
            name.setPadding(pad, 0, pad, 0)
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val box = CheckBox(context)
            row.addView(box)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ClientHolder(row, avatar, name, box)
        }

        override fun onBindViewHolder(holder: ClientHolder, position: Int) {
            val client: User = clients[position]
            ParticipantViewBinder.showItemWithSelf(holder.avatar, client, false)
            holder.name.text = DisplayNameUtils.getDisplayName(client)
            // Detaches the old listener before setting isChecked. Otherwise a recycled box's
            // listener from a previous row would fire and add or remove that row's user id.
            holder.box.setOnCheckedChangeListener(null)
            holder.box.isChecked = checked.contains(client.userId)
            holder.box.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checked.add(client.userId) else checked.remove(client.userId)
            }
            // A tap anywhere on the row toggles the box. The toggle goes through the listener
            // above, so the checked set stays in step.
            holder.itemView.setOnClickListener { holder.box.toggle() }
        }

        override fun getItemCount(): Int = clients.size
    }

    private class ClientHolder(itemView: View, val avatar: MXCoverView, val name: TextView, val box: CheckBox) :
        RecyclerView.ViewHolder(itemView)

    companion object {
        @JvmStatic
        fun newInstance(): EditClientFragment = EditClientFragment()
    }
}
