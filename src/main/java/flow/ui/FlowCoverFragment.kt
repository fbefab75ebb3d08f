/*
 * Shows a cover screen for the flow being created: the org logo, the current user's name, session
 * label and avatar, the flow name, today's date, a linked subtitle, up to three sorted steps and a
 * grid of participant avatars. All flow data comes from a CreateFlowViewModel scoped to the
 * activity, so it is shared with anything else in that activity that obtains the same model.
 * onViewCreated looks up every view before it calls bindLogo, renderSteps or registers the
 * observer, because those read the lateinit fields. Steps are drawn once from the board present
 * when the view is created. The avatar grid is rebuilt each time summaryLiveData emits.
 */
package flow.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.TextUtils
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.model2.User
import app.model2.UserBinder
import app.model2.WorkflowStep
import app.res.R
import app.workspace.MepCoreManager
import app.call.util.SessionUtils
import app.util2.DisplayNameUtils
import app.interactor.MyProfileInteractorImpl
import binder.members.MembersHelper
import com.belrazo.mepsdk.widget.MXCompoundedLeftLogoView
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log
import meet.MeetLinkBuilder
import app.account.AccountProvider
import base.BaseFragment

class FlowCoverFragment : BaseFragment() {

    private lateinit var welcomeMsg: TextView
    private lateinit var nameText: TextView
    private lateinit var titleText: TextView
    private lateinit var avatarView: MXCoverView
    /**
     * Obtained from the activity's ViewModelProvider, not this fragment's, so it lives as long as
     * the activity.
     */
    private lateinit var viewModel: CreateFlowViewModel

    private lateinit var logo: MXCompoundedLeftLogoView
    private lateinit var cover: MXCoverView
    private lateinit var binderTitle: TextView
    private lateinit var timeTv: TextView
    /**
     * Target of the participant grid built in the summaryLiveData observer.
     */
    private lateinit var userAvatarListView: MXCoverView

    private lateinit var stepCountTv: TextView
    private lateinit var moreCountTv: TextView
    /**
     * Container that renderSteps empties and refills with one inflated row per shown step.
     */
    private lateinit var stepsLayout: LinearLayout

    private lateinit var subtitle: TextView

    /**
     * Clears the underline flag on the paint for the text it covers; onViewCreated lays one over
     * each link range in the subtitle.
     */
    class NoUnderlineSpan : UnderlineSpan() {
        override fun updateDrawState(tp: TextPaint) {
            tp.isUnderlineText = false
        }
    }

    /**
     * Draws the org logo from the org config's logo source, tinted with the color from
     * MeetLinkBuilder, for the current account; logo must already be assigned.
     */
    private fun bindLogo() {
        Log.d("FlowCoverFragment", "showColoredRectLogo: ")
        logo.showLogo(
            MepCoreManager.getInstance().groupManager.orgConfig.logoSource,
            MeetLinkBuilder.getLogoColor(),
            AccountProvider.getInstance().currentAccount)
    }

    /**
     * Orders steps by orderNumber, lowest first.
     */
    class SortOrderComparator : Comparator<WorkflowStep> {
        override fun compare(o: WorkflowStep, o2: WorkflowStep): Int {
            return compareValues(o.orderNumber, o2.orderNumber)
        }
    }

    /**
     * Resets the step section, then shows a step count, at most three numbered rows and a "more"
     * label for the rest. For example, five valid steps give a count of 5, a more label of 2 and
     * rows numbered 1 to 3.
     */
    @SuppressLint("DefaultLocale")
    private fun renderSteps(userBinder: UserBinder) {
        // Clearing first keeps a repeated call from stacking a second set of rows.
        stepsLayout.removeAllViews()
        // INVISIBLE keeps the label's space in the layout when there is nothing more to show,
        // unlike the GONE count.
        moreCountTv.visibility = View.INVISIBLE
        stepCountTv.visibility = View.GONE
        // Without a workflow the section stays empty and the count stays hidden.
        val workflow = userBinder.workflow ?: return

        val sortedSteps = workflow.filteredSteps.sortedWith(SortOrderComparator())

        if (sortedSteps.isEmpty()) {
            stepCountTv.visibility = View.GONE
            return
        }

        // Steps of type 4 are left out; if every step is of that type, only the first one is shown
        val validSteps = if (!sortedSteps.any { it.type != 4 }) {
            sortedSteps.take(1)
        } else {
            sortedSteps.filter { it.type != 4 }
        }

        stepCountTv.visibility = View.VISIBLE
        // The plural form and the number shown both come from the count of valid steps.
        stepCountTv.text = this.resources.getQuantityString(R.plurals.flow_step_count, validSteps.size, validSteps.size)

        if (validSteps.size > 3) {
            moreCountTv.visibility = View.VISIBLE
            moreCountTv.text = resources.getString(R.string.flow_cover_more_steps, validSteps.size - 3)
        }

        // Numbering follows position in the sorted valid list, so gaps in orderNumber or removed
        // steps never show as gaps.
        for ((index, step) in validSteps.take(3).withIndex()) {
            // Inflated without a parent, so the row gets the layout params that addView assigns.
            val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_flow_cover_step, null)
            itemView.findViewById<TextView>(R.id.tv_title).text = step.name
            val orderIdTv = itemView.findViewById<TextView>(R.id.tv_order_id)
            val orderIdParallelIv = itemView.findViewById<ImageView>(R.id.iv_order_id_parallel)

            // Parallel workflows show an icon in place of the ordinal on every row.
            if (workflow.isProcessInParallel()) {
                orderIdTv.visibility = View.GONE
                orderIdParallelIv.visibility = View.VISIBLE
            } else {
                orderIdTv.visibility = View.VISIBLE
                orderIdParallelIv.visibility = View.GONE
                // Formats with the default locale, which the DefaultLocale lint suppression on
                // this method covers.
                orderIdTv.text = String.format("%d", index + 1)
            }
            stepsLayout.addView(itemView)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_flow_cover, container, false)
         return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Same model instance as other users of this activity's ViewModelProvider.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        logo = view.findViewById(R.id.logo)
        bindLogo()
        nameText = view.findViewById(R.id.tv_name)
        titleText = view.findViewById(R.id.tv_title)
        avatarView = view.findViewById(R.id.cv_user_avatar)
        welcomeMsg = view.findViewById(R.id.tv_welcome_msg)
        // TextUtils.isEmpty also covers null, so a missing description falls back to the default
        // welcome text.
        if (!TextUtils.isEmpty(viewModel.description)) {
            welcomeMsg.text = viewModel.description
        } else {
            welcomeMsg.text = getString(R.string.flow_cover_welcome_msg)
        }
        // The current user feeds the name, the session label and the avatar below.
        val chatConfig = MyProfileInteractorImpl.getInstance().currentUser
        nameText.text = DisplayNameUtils.getContactName(chatConfig)
        val sessionLabel = SessionUtils.getSessionLabel(chatConfig)
        if (!TextUtils.isEmpty(sessionLabel)) {
            titleText.visibility = View.VISIBLE
            titleText.text = sessionLabel
        } else {
            titleText.visibility = View.GONE
        }
        ParticipantViewBinder.showItemWithSelf(avatarView, chatConfig, false)

        cover = view.findViewById(R.id.cover)
        binderTitle = view.findViewById(R.id.tv_flow_title)
        binderTitle.text = viewModel.flowName
        timeTv = view.findViewById(R.id.tv_time)

        // Shows the current date at render time with the year and abbreviated names.
        val time = DateUtils.formatDateTime(context, System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL)
        timeTv.text = time
        userAvatarListView = view.findViewById(R.id.action_items_cover)

        stepCountTv = view.findViewById(R.id.tv_step_count)
        moreCountTv = view.findViewById(R.id.tv_more_count)
        stepsLayout = view.findViewById(R.id.layout_steps)

        subtitle = view.findViewById(R.id.subtitle)
        // Links in the subtitle resource become URLSpans; each gets a NoUnderlineSpan over the
        // same range.
        val spannable = Html.fromHtml(getString(R.string.flow_cover_subtitle)) as Spannable
        for (u in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
            spannable.setSpan(
                NoUnderlineSpan(), spannable.getSpanStart(u),
                spannable.getSpanEnd(u), 0
            )
        }
        subtitle.text = spannable
        // Without this movement method the links in the subtitle would not respond to taps.
        subtitle.movementMethod = LinkMovementMethod.getInstance()

        // The org config alone decides whether the subtitle is shown.
        if (MepCoreManager.getInstance().groupManager.orgConfig.isSubtitleHidden) {
            subtitle.visibility = View.GONE
        } else {
            subtitle.visibility = View.VISIBLE
        }

        // Read once here, so a board set later does not redraw the cover or steps.
        val board = viewModel.board
        if (board != null) {
            ParticipantViewBinder.showBinderCoverPlain(cover, board)
            renderSteps(viewModel.board!!)
        }
        val data = viewModel.summaryLiveData
        // Bound to the view lifecycle, so updates stop when the view is destroyed.
        data.observe(viewLifecycleOwner) { placeholderInfo ->
            var participants: List<User> = placeholderInfo.members + placeholderInfo.extraMembers
            val gridColumns = 4
            // With four or fewer people the list is shown as is; with six, the first four stay and
            // the other two plus the limit go to MembersHelper.placeholderCount, whose result is
            // the number of blank entries appended.
            if (participants.size > gridColumns) {
                val placeholderCount =
                    MembersHelper.placeholderCount(participants.drop(gridColumns), placeholderInfo.limit)
                participants = buildList<User> {
                    addAll(participants.take(gridColumns))
                    for (i in 0 until placeholderCount) {
                        // Entries with empty fields fill the grid after the first four real users.
                        add(User("", ""))
                    }
                }
            }
            ParticipantViewBinder.showMixedGrid(userAvatarListView, participants, gridColumns)
        }
    }

}
