/*
 * Shows a list of user teams with checkboxes and works with a selection tracker keyed by team id.
 * setTeams fills both the ordered list and an id map, which the key lookups, selection checks and
 * getSelectedTeams all read. A team passes the member check when it has fewer than 40 members or
 * its id is in the disabled-id list, and it passes the optional selectable-id list separately.
 * Rows that fail either check are dimmed and disabled when bound. The lateinit tracker must be
 * assigned before any row is bound or the selection is read.
 */
package clientgroups

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.ViewIds2
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import app.model2.UserTeam

internal class ClientGroupsAdapter(private val context: Context) :
        RecyclerView.Adapter<ClientGroupsAdapter.TeamViewHolder>() {
    
    private val teams = ArrayList<UserTeam>(3);
    /**
     * This map is keyed by teamId and must match teams; only setTeams updates the two together.
     */
    private val teamsById = HashMap<String, UserTeam>()
    /**
     * An empty list means no restriction (see isSelectable).
     */
    private val selectableIds = ArrayList<String>()
    private val disabledIds = ArrayList<String>()

    override fun getItemCount(): Int {
        return teams.size
    }
    
    /**
     * Reads teams[position] directly, so an out-of-range position throws. For example, a team with
     * 39 members passes and one with 40 fails, unless its id is in disabledIds.
     */
    fun canSelectPosition(position: Int): Boolean {
        val team = teams[position]
        if(disabledIds.contains(team.teamId)) {
            return true
        } else {
            return team.memberCount < 40
        }
    }

    /**
     * Applies the same rule as canSelectPosition but looks the team up by id, and an unknown id is
     * never selectable.
     */
    fun canSelectKey(key: String): Boolean {
        val team = teamsById[key]
        if(team == null) {
            return false
        } else if(disabledIds.contains(team.teamId)) {
            return true
        } else {
            return team.memberCount < 40;
        }
    }

    internal fun getTeamIdAt(position: Int): String {
        // A position at or past the end yields an empty string instead of throwing.
        return if(position < teams.size) {
            teams[position].teamId
        } else ""
    }

    internal fun indexOfKey(key: String): Int {
       val team = teamsById[key]
        if(team != null) {
            return teams.indexOf(team)
        }
        return -1
    }

    fun getSelectedTeams(): List<UserTeam> {
        // Requires tracker to be initialized. Selected keys whose team is no longer in the map are
        // skipped, so after setTeams only teams still present are returned.
        val selection = tracker.selection
        val list = ArrayList<UserTeam>()
        selection.iterator().forEach {
            val team = teamsById[it]
            if(team != null) {
                list.add(team)
            }
        }
        return list
    }

    /**
     * When selectableIds is empty, every key passes. Otherwise only listed keys pass: with ids [a,
     * b], a is accepted and c is rejected.
     */
    internal fun isSelectable(key: String) =
        if(selectableIds.isNotEmpty()) {
            selectableIds.contains(key)
        } else {
            true
        }


    override fun onBindViewHolder(holder: TeamViewHolder, position: Int) {
        val team = teams[position]
        // The checked state comes from the tracker by team id, not from the holder, so recycled
        // rows show the current state.
        val selected = tracker.isSelected(team.teamId)
        holder.bind(team, selected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamViewHolder {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater
                .inflate(LayoutRes.client_group_list_item, parent, false)
        return TeamViewHolder(itemView)
    }

    internal fun setDisabledIds(ids: List<String>) {
        disabledIds.clear()
        disabledIds.addAll(ids)
    }
    
    /**
     * If two teams share an id, the map keeps the later one while both stay in the list.
     */
    internal fun setTeams(teams: List<UserTeam>) {
        this.teams.clear()
        this.teamsById.clear()
        this.teams.addAll(teams)

        teams.forEach { team ->
            teamsById[team.teamId] = team
        }
    }

    internal fun setSelectableIds(ids: List<String>) {
        this.selectableIds.clear()
        this.selectableIds.addAll(ids)
    }

    internal lateinit var tracker: SelectionTracker<String>

    inner class TeamViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val checkBox: CheckBox = itemView.findViewById(ViewIds2.checkbox)
        private val titleView: TextView = itemView.findViewById(ViewIds2.tv_title)
        private val subtitleView: TextView = itemView.findViewById(ViewIds2.tv_subtitle)
        private val avatarView: MXCoverView = itemView.findViewById(ViewIds2.user_avatar)
        private val externalIndicator: View = itemView.findViewById(ViewIds2.external_indicator)
        // The team is remembered at bind time so getItemDetails can report its id.
        private var team: UserTeam? = null

        init {
            checkBox.visibility = View.VISIBLE
            subtitleView.visibility = View.VISIBLE
            externalIndicator.visibility = View.GONE
        }

        fun bind(group: UserTeam?, isSelected: Boolean) {
            this.team = group
            // group must not be null, because the !! throws otherwise.
            titleView.text = group!!.groupName
            val count = team!!.memberCount
            subtitleView.text = context.resources.getQuantityString(PluralsRes.member_count, count, count)
            ParticipantViewBinder.showResourceTask(avatarView, group)

            checkBox.isChecked = isSelected
            // A row needs both checks to pass to get full opacity and enabled state. Failing
            // either dims it to 0.3 alpha and disables both the row and the checkbox.
            if(canSelectKey(group.teamId) && isSelectable(group.teamId)) {
                avatarView.alpha = 1f;
                titleView.alpha = 1f;
                subtitleView.alpha = 1f;
                checkBox.isEnabled = true
                itemView.isEnabled = true
            } else {
                avatarView.alpha = 0.3f
                titleView.alpha = 0.3f;
                subtitleView.alpha = 0.3f;
                itemView.isEnabled = false
                checkBox.isEnabled = false
            }
        }

        fun getItemDetails(): ItemDetailsLookup.ItemDetails<String> {
            return object: ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    // bindingAdapterPosition is RecyclerView.NO_POSITION while the holder has no
                    // bound position.
                    return bindingAdapterPosition
                }
                override fun getSelectionKey(): String {
                    // Throws if called before bind has set team.
                    return team!!.teamId
                }
                override fun inSelectionHotspot(e: MotionEvent): Boolean {
                    // Every point of the row counts as a hotspot, so a single tap can toggle
                    // selection without a long press first.
                    return true
                }
            }
        }
    }
}
