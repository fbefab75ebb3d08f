package app.placeholder

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.model2.Board
import app.res.PluralsRes
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder

/**
 * The expanded project header in ProjectActivity's top_view: the project cover, title, description,
 * member names and member count. Tapping the member lines runs memberClick.
 */
class ProjectHeaderViewHelper(
    private val context: Context,
    private val topView: ViewGroup,
    private val memberClick: View.OnClickListener,
) {
    private val content = LinearLayout(context)
    private val cover = MXCoverView(context)
    private val title = TextView(context)
    private val subtitle = TextView(context)
    private val members = TextView(context)
    private val memberInfo = TextView(context)

    init {
        content.orientation = LinearLayout.VERTICAL
        content.addView(cover)
        content.addView(title)
        content.addView(subtitle)
        content.addView(members)
        content.addView(memberInfo)
        members.setOnClickListener(memberClick)
        memberInfo.setOnClickListener(memberClick)
        topView.addView(content)
    }

    /** Empties the header before another project is shown. */
    fun clear() {
        title.text = null
        subtitle.text = null
        members.text = null
        memberInfo.text = null
    }

    fun refresh() {
        content.requestLayout()
    }

    /** Shows the board's cover; onBound runs once the cover is set. */
    fun bindBoard(board: Board, onBound: () -> Unit) {
        updateBoard(board)
        onBound()
    }

    fun updateBoard(board: Board) {
        ParticipantViewBinder.bindBoardObject(cover, board)
    }

    fun setTitle(text: String?) {
        title.text = text
    }

    fun setSubtitle(text: String?) {
        subtitle.text = text
        subtitle.visibility = if (TextUtils.isEmpty(text)) View.GONE else View.VISIBLE
    }

    fun setCoverVisible(visible: Boolean) {
        cover.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Names the members the workflow assigns first, then the others; with showRoleTips the roles
     * still waiting for an assignee follow.
     */
    fun setMembers(grouped: GroupedMembers, showRoleTips: Boolean) {
        val names = (grouped.workflowMembers + grouped.otherMembers).map { it.displayName }.toMutableList()
        if (showRoleTips) {
            names.addAll(grouped.unassignedRoles.map { it.labelText })
        }
        members.text = names.joinToString(", ")
    }

    fun setMemberInfo(count: Int) {
        memberInfo.text = context.resources.getQuantityString(PluralsRes.members_count, count, count)
    }

    fun release() {
        members.setOnClickListener(null)
        memberInfo.setOnClickListener(null)
        topView.removeView(content)
    }
}
