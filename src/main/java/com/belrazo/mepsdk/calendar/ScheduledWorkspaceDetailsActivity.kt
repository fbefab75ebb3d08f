/*
 * Shows the details of one scheduled workspace: its cover, name, start date and time, repeat rule,
 * and its assignee and viewer lists. onCreate reads the binder from the intent that createIntent
 * builds, wires the views, and starts the ScheduledWorkspaceViewModel. The view model's LiveData
 * streams then feed the update methods, which fill the header and the two lists. The header masks
 * fade as the app bar collapses. The screen also listens on the default EventBus, and closes
 * itself when a matching event names its binder.
 */
package com.belrazo.mepsdk.calendar

import org.parceler.Parcels

import core.AppContext
import app.res.AppRegistry
import core.AppState

import base.BaseActivity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.res.FeatureFlags
import app.res.ColorRes2
import app.res.ViewIds2
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.StringRes

import com.google.android.material.appbar.AppBarLayout
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.RepeatEntity
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log

import agenda.ScheduledWorkspaceViewModel

import app.model2.BinderInfo
import app.model2.BoardUser
import app.model2.UserBinder

import app.util2.BinderUtil
import app.util2.DateFormatter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import app.event.BusEvent

import feature.FeatureToggles

/**
 * The activity is its own app bar offset listener, so onOffsetChanged runs on every collapse or
 * expand step of appBarLayout.
 */
class ScheduledWorkspaceDetailsActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener {
    private lateinit var coverView: MXCoverView
    private lateinit var toolbarCoverView: MXCoverView
    private lateinit var expandCoverMask: View
    private lateinit var collapseCoverMask: View
    private lateinit var collapseCoverGroup: View
    private lateinit var appBarLayout: AppBarLayout
    /**
     * ARGB colour read from ColorRes2.cover_mask in onCreate; onOffsetChanged reuses only its red,
     * green and blue parts and supplies its own alpha.
     */
    private var themeColor = 0
    /**
     * The binder passed in through the intent; updateHeader reads the start time and repeat rule
     * from it rather than from the view model's BinderInfo.
     */
    private lateinit var userBinder: UserBinder
    private lateinit var viewModel: ScheduledWorkspaceViewModel
    private lateinit var backView: AppCompatImageView // Back button
    private lateinit var viewersCountView: TextView
    private lateinit var assigneesCountView: TextView
    private lateinit var assigneesView: RecyclerView
    private lateinit var viewersView: RecyclerView
    private lateinit var nameView: TextView
    private lateinit var infoView: TextView
    private lateinit var dateView: TextView
    private lateinit var timeView: TextView
    private lateinit var rruleView: TextView
    private lateinit var rruleLayout: View
    private lateinit var assigneesLayout: View
    private lateinit var viewersLayout: View
    /**
     * Both adapters share one ItemListener set in onCreate; they are nullable, so every use checks
     * them first.
     */
    private var assigneesAdapter: EventListAdapter? = null
    private var viewersAdapter: EventListAdapter? = null

    /**
     * Registers with the bus, hooks up the observers, unpacks the binder, binds every view and
     * only then calls load, so the lateinit views are assigned before the observers can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_scheduled_workspace_details)
        // register event bus
        EventBus.getDefault().register(this)

        viewModel = ViewModelProvider(this).get(ScheduledWorkspaceViewModel::class.java)
        // Observers added here are lifecycle-bound LiveData observers, so they deliver only once
        // the activity is started, after the views below have been found.
        observeViewModel()

        val args = intent.extras
        // The intent must carry a Parceler-wrapped UserBinderVO under "UserBinderVO", as
        // createIntent puts it; if the extra is missing, the non-null cast fails.
        val binderVO = Parcels.unwrap(args?.getParcelable<Parcelable>("UserBinderVO")) as UserBinderVO
        userBinder = binderVO.toUserBinder()
        val toolbar = findViewById<Toolbar>(ViewIds2.scheduled_workspace_details_toolbar)
        // The title is cleared and the home and up affordances are turned off, because navigation
        // goes through the custom backView bound below.
        toolbar.title = null
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowHomeEnabled(false)
        }
        collapseCoverGroup = findViewById(ViewIds2.fl_scheduled_workspace_collapse_group)
        backView = findViewById(ViewIds2.iv_scheduled_workspace_toolbar_back)
        backView.setOnClickListener { v: View -> onBackClick(v) }
        appBarLayout = findViewById(ViewIds2.abl_scheduled_workspace)
        appBarLayout.addOnOffsetChangedListener(this)
        coverView = findViewById(ViewIds2.scheduled_workspace_cover)
        expandCoverMask = findViewById(ViewIds2.v_scheduled_workspace_expand_cover_mask)
        toolbarCoverView = findViewById(ViewIds2.cover_scheduled_workspace_toolbar)
        collapseCoverMask = findViewById(ViewIds2.v_scheduled_workspace_collapse_cover_mask)
        themeColor = resources.getColor(ColorRes2.cover_mask)
        assigneesAdapter = EventListAdapter(this, userBinder)
        viewersAdapter = EventListAdapter(this, userBinder)
        val itemListener: EventListAdapter.ItemListener = object : EventListAdapter.ItemListener {
            override fun onItemClick(member: BoardUser?) {
                // Group members open the team profile. Other members open a personal profile only
                // when they are neither pending nor deleted.
                if (member!!.isGroupType()) {
                    startActivity(
                        TeamProfileDetailsActivity.createIntentWithBinderObject(
                            this@ScheduledWorkspaceDetailsActivity,
                            member.getStatistics(),
                            viewModel.getBinderInfo(),
                            true
                        )
                    )
                } else {
                    if (!member.isPending() && !member.isBoardUserDeleted()) {
                        // No profile opens when the show_member_profile toggle is off, or when the
                        // binder is an inbox and the member has transactions enabled.
                        if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.show_member_profile) || userBinder.isInbox() && member.isTransactionEnabled()) return
                        val intent = ProfileDetailsActivity.createBinderIntent(
                            this@ScheduledWorkspaceDetailsActivity, member,
                            viewModel.getBinderInfo(), true, true
                        )
                        startActivity(intent)
                    }
                }
            }

            // Long presses are accepted but ignored.
            override fun onItemLongClick(view: View?, member: BoardUser?) {
            }
        }
        assigneesAdapter!!.setListener(itemListener)
        viewersAdapter!!.setListener(itemListener)
        assigneesCountView = findViewById(ViewIds2.scw_assignees_count)
        assigneesView = findViewById(ViewIds2.scw_assignees_recyclerView)
        assigneesView.setLayoutManager(FixedLinearLayoutManager(this))
        assigneesView.setNestedScrollingEnabled(false)
        assigneesView.setAdapter(assigneesAdapter)
        viewersCountView = findViewById(ViewIds2.scw_viewers_count)
        viewersView = findViewById(ViewIds2.scw_viewers_recyclerView)
        viewersView.setLayoutManager(FixedLinearLayoutManager(this))
        viewersView.setNestedScrollingEnabled(false)
        viewersView.setAdapter(viewersAdapter)
        nameView = findViewById(ViewIds2.sc_workspace_name)
        infoView = findViewById(ViewIds2.sc_workspace_info)
        dateView = findViewById(ViewIds2.tv_sc_date)
        timeView = findViewById(ViewIds2.tv_sc_time)
        rruleView = findViewById(ViewIds2.tv_sc_rrule)
        rruleLayout = findViewById(ViewIds2.layout_rrule)
        assigneesLayout = findViewById(ViewIds2.layout_assignees)
        viewersLayout = findViewById(ViewIds2.layout_viewers)
        // Starts loading only after every view and adapter exists, so the results can be applied
        // straight away.
        viewModel.load(userBinder)
    }

    /**
     * Each stream maps to one update method. Note that the viewer count comes from its own stream,
     * separate from the viewer list.
     */
    private fun observeViewModel() {
        viewModel.getBinderInfoData().observe(this) { userBinderInfo: BinderInfo ->
            updateHeader(
                userBinderInfo
            )
        }
        viewModel.getAssignees().observe(this) { assignees: List<BoardUser> ->
            updateAssignees(
                assignees
            )
        }
        viewModel.getViewers().observe(this) { viewers: List<BoardUser> ->
            updateViewers(
                viewers
            )
        }
        viewModel.getViewersCount().observe(this) { viewers: Int ->
            updateViewersCount(
                viewers
            )
        }
        // A change in members leaves both lists in place and only makes the adapters rebind their
        // current rows.
        viewModel.getMembersChanged().observe(this) {
            if (viewersAdapter != null) viewersAdapter!!.notifyDataSetChanged()
            if (assigneesAdapter != null) assigneesAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Undoes what onCreate set up: the bus registration and the view model's resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        viewModel.cleanup()
    }

    /**
     * Only events of type 0xEF matter here. Their data, when present, is taken to be a list of
     * UserBinder.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        if (event.getType() == 0xEF) {
            val objects = if (event.getData() != null) event.getData() as MutableList<UserBinder> else null
            var userBinder: UserBinder? = null
            if (objects != null) {
                for (binder in objects) {
                    // A binder counts as this screen's binder only when both its key and its id
                    // match the one from the intent.
                    if (binder.getKey() == this.userBinder.getKey()
                        && binder.getId() == this.userBinder.getId()
                    ) {
                        userBinder = binder
                        break
                    }
                }
            }
            if (userBinder != null) {
                // the event lists this binder, close the screen
                finish()
            }
        }
    }

    /**
     * Works with absolute values, since verticalOffset is zero when expanded and negative as the
     * bar collapses. For example, range 200 and verticalOffset -150 give offset 150, scroll 0.75
     * and an expanded-mask alpha of 191. The collapsed-mask alpha is then
     * min(max(50,0)*2,255)=100, and 150 > 100 makes the collapsed group visible.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val offset = Math.abs(verticalOffset)
        val range = appBarLayout.getTotalScrollRange()
        val scroll = offset.toFloat() / range.toFloat()
        val alpha = (scroll * 255).toInt()

        Log.v("ScheduledWorkspaceDetailsActivity", "scroll={}, alpha={}", scroll, alpha)
        val expandablePhotoMaskColor =
            Color.argb(
                alpha, Color.red(themeColor),
                Color.green(themeColor), Color.blue(themeColor)
            )
        // This alpha grows as the bar nears full collapse from the other side, and is capped at
        // 255: range-offset of 10 gives 20, and 0 gives 0.
        val collapsedPhotoMaskColor =
            Color.argb(
                Math.min(Math.max(range - offset, 0) * 2, 255), Color.red(themeColor),
                Color.green(themeColor), Color.blue(themeColor)
            )
        // Up to half the scroll range the collapsed toolbar cover stays hidden; past that it shows
        // and its mask is tinted.
        if (offset <= range / 2) {
            collapseCoverGroup.setVisibility(View.INVISIBLE)
        } else {
            collapseCoverGroup.setVisibility(View.VISIBLE)
            collapseCoverMask.setBackgroundColor(collapsedPhotoMaskColor)
        }
        expandCoverMask.setBackgroundColor(expandablePhotoMaskColor)
    }

    private fun onBackClick(v: View) {
        finish()
    }

    /**
     * Both covers and the text are drawn from binderInfo, but the start time and the repeat rule
     * come from the intent's userBinder.
     */
    private fun updateHeader(binderInfo: BinderInfo) {
        ParticipantViewBinder.showNoteCover(coverView, binderInfo)
        ParticipantViewBinder.showNoteCover(toolbarCoverView, binderInfo)
        nameView.setText(BinderUtil.getChatTitle(binderInfo.getBoard()))
        infoView.setText(getString(StringRes.workspace_info_format, binderInfo.getBoard().getName()))

        val meetStartDate = BinderUtil.getMeetStartTime(userBinder)
        dateView.setText(DateFormatter.formatDate(meetStartDate))
        timeView.setText(
            DateUtils.formatDateTime(
                this, meetStartDate,
                DateUtils.FORMAT_SHOW_TIME or AndroidUtils.is24HourFormatFlag(this)
            )
        )

        val rrule: String? = userBinder.getRrule()
        // With no rule the repeat block is hidden. With one, the block shows, but its text is set
        // only when the registry returns an entity whose frequency type is nonzero; otherwise
        // rruleView keeps whatever text it had.
        if (rrule.isNullOrEmpty()) {
            rruleLayout.visibility = View.GONE
        } else {
            rruleLayout.visibility = View.VISIBLE
            val appState: AppState? = AppContext.getInstance().getState()
            if (appState != null) {
                val registry: AppRegistry = appState.getRegistry()
                val repeatEntity: RepeatEntity? = registry.getRepeatEntity(userBinder.getRrule())
                if (repeatEntity != null && repeatEntity.getFreqType() != 0) {
                    val summary: String = BinderUtil.getRepeatSummary(repeatEntity)
                    // Any end type other than 4 shows the end date as abbreviated month, day and
                    // year. End type 4 shows the no-end-date string instead.
                    val end: String = if (repeatEntity.getEndType() != 4) DateUtils.formatDateTime(
                        this,
                        repeatEntity.getEndDate().time,
                        DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
                    ) else getString(StringRes.repeat_no_end_date)
                    // The result has two lines: the repeat summary, then the until text built from
                    // end.
                    val repeatText = "$summary \n" + getString(StringRes.repeat_until_format, end)
                    rruleView.setText(repeatText)
                }
            }
        }
    }

    /**
     * An empty list hides the whole assignees section. Otherwise the pluralised count and the
     * adapter are both refreshed from the same list.
     */
    private fun updateAssignees(assignees: List<BoardUser>) {
        val assigneesCount = assignees.size
        if (assigneesCount > 0) {
            assigneesLayout.visibility = View.VISIBLE
            assigneesCountView.setText(
                AppContext.getQuantityText(
                    PluralsRes.assignee_count,
                    assigneesCount, assigneesCount
                )
            )
            if (assigneesAdapter != null) assigneesAdapter!!.setItems(assignees)
        } else {
            assigneesLayout.visibility = View.GONE
        }
    }

    /**
     * Same pattern as updateAssignees, for viewers; updateViewersCount can later overwrite the
     * count with a value that differs from this list's size.
     */
    private fun updateViewers(viewers: List<BoardUser>) {
        val viewersCount = viewers.size
        if (viewersCount > 0) {
            viewersLayout.visibility = View.VISIBLE
            viewersCountView.setText(
                AppContext.getQuantityText(
                    PluralsRes.viewer_count,
                    viewersCount, viewersCount
                )
            )
            if (viewersAdapter != null) viewersAdapter!!.setItems(viewers)
        } else {
            viewersLayout.visibility = View.GONE
        }
    }

    /**
     * Sets only the count label, without touching visibility or the viewer list.
     */
    private fun updateViewersCount(viewersCount: Int) {
        viewersCountView.setText(AppContext.getQuantityText(PluralsRes.viewer_count, viewersCount, viewersCount))
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder): Intent {
            val intent = Intent(context, ScheduledWorkspaceDetailsActivity::class.java)
            val vo = UserBinderVO()
            vo.copyFrom(userBinder)
            intent.putExtra("UserBinderVO", Parcels.wrap(vo))
            return intent
        }
    }
}
