/*
 * Shows a welcome screen for a workflow binder. onCreate reads a wrapped UserBinderVO and an
 * optional jump intent from the extras, then binds a WorkflowPresenter, which reports back through
 * the WorkflowView methods. showWorkflow fills the header from a Board looked up by the binder id
 * and then calls renderSteps, which lists up to three steps assigned to the signed-in user. With a
 * jump intent the Continue button and the steps are shown; without one, only an info text appears.
 * Back and Continue both start the jump intent when there is one and then close. createIntent
 * writes the two extras that onCreate reads.
 */
package com.belrazo.mepsdk.chat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import app.call.util.SessionUtils
import app.model2.Board
import app.model2.UserBinder
import app.model2.Workflow
import app.model2.WorkflowStep
import parcel.ParcelUtil
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.PluralsRes
import app.res.StringRes
import app.res.ViewIds2
import app.util2.DisplayNameUtils
import app.workflow.WorkflowPresenter
import app.workflow.WorkflowView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log

class FlowWelcomeActivity : BaseActivity(), WorkflowView {

    private lateinit var mPresenter: WorkflowPresenter
    private lateinit var stepCountTv: TextView
    private lateinit var noStepsAssigneeTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var turnOnOffInfoTv: TextView

    private lateinit var cover: MXCoverView
    private lateinit var title: TextView

    private lateinit var avatar: MXCoverView
    private lateinit var nameView: TextView
    private lateinit var userTitle: TextView
    private lateinit var welcomeMsg: TextView

    /**
     * Set in onCreate before the presenter is bound, and later read for the board id.
     */
    private lateinit var mUserBinder: UserBinder

    // Steps are only listed when there is an intent to continue to.
    private var showSteps = true

    /**
     * On Tiramisu and later the typed overload is used. On older versions the safe cast yields
     * null for a missing or non-Intent extra.
     */
    private fun getJumpIntent(): Intent? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("jump_intent", Intent::class.java);
        } else {
            intent.getParcelableExtra<Parcelable>("jump_intent") as? Intent
        }
    }

    /**
     * Requires the extra written by createIntent, which wraps a UserBinderVO with ParcelUtil.wrap.
     * If the extra is missing or holds anything else, the unchecked cast throws.
     */
    private fun getUserBinder(): UserBinder {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ParcelUtil.unwrap(
                intent.getParcelableExtra(
                    "UserBinderVO",
                    Parcelable::class.java
                )
            ) as UserBinderVO
        } else {
            ParcelUtil.unwrap(intent.getParcelableExtra<Parcelable>("UserBinderVO")) as UserBinderVO
        }.toUserBinder()
    }

    private fun onBackClick(view: View) {
        finishWithJump();
    }

    private fun onContinueClick(view: View) {
        finishWithJump();
    }

    /**
     * The jump intent is started before finish, so the next screen follows straight on from this
     * one.
     */
    private fun finishWithJump() {
        val jumpIntent = getJumpIntent();
        if (jumpIntent != null) {
            startActivity(jumpIntent);
        }
        finish()
    }

    /**
     * Every step view is reset first, so repeated showWorkflow calls do not pile up rows. When
     * steps are off, everything stays hidden.
     */
    private fun renderSteps(workflow: Workflow) {
        stepsLayout.removeAllViews();
        moreCountTv.visibility = View.GONE;
        noStepsAssigneeTv.visibility = View.GONE;
        stepCountTv.visibility = View.GONE;
        if (!showSteps) {
            return;
        }

        val stepList = arrayListOf<WorkflowStep>();
        // Steps are taken in ascending orderNumber, so the three rows shown are the earliest
        // assigned ones.
        val sortedSteps = workflow.filteredSteps.sortedWith(StepComparator())
        for (step in sortedSteps) {
            val assignees = step.getParticipants(false, true)
            var hasAssignee = false;
            for (assignee in assignees) {
                // A group participant counts when the user is a member of it. An individual
                // participant counts only when it is the signed-in user. One match is enough to
                // keep the step.
                if (if (assignee.isGroupType) {
                        assignee.isGroupMember
                    } else {
                        assignee.isSignedInUser
                    }
                ) {
                    hasAssignee = true;
                    break;
                }
            }

            if (hasAssignee) {
                stepList.add(step);
            }
        }
        if (stepList.isEmpty()) {
            noStepsAssigneeTv.visibility = View.VISIBLE;
            stepCountTv.visibility = View.GONE;
        } else {
            noStepsAssigneeTv.visibility = View.GONE;
            stepCountTv.visibility = View.VISIBLE;
            stepCountTv.text = resources.getQuantityString(
                PluralsRes.step_count,
                stepList.size,
                stepList.size
            )
            // For example, 5 matching steps give a count text for 5, a more text for 5 - 3 = 2,
            // and rows for the first three only.
            if (stepList.size > 3) {
                moreCountTv.visibility = View.VISIBLE;
                moreCountTv.text = resources.getString(StringRes.more_count, stepList.size - 3);
            }
            for ((index, step) in stepList.withIndex()) {
                if (index >= 3) {
                    continue;
                }

                val stepItem = LayoutInflater.from(this).inflate(
                    LayoutRes.item_welcome_step,
                    null
                )
                val name = stepItem.findViewById<TextView>(ViewIds2.step_name);
                name.text = step.name;

                val icon = stepItem.findViewById<ImageView>(ViewIds2.step_icon);
                // The dark icon is used only on Q and later in dark mode; otherwise the light icon
                // is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this)) {
                    icon.setImageResource(DrawableIds.step_icon_dark);
                } else {
                    icon.setImageResource(DrawableIds.step_icon_light);
                }

                stepsLayout.addView(stepItem);
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activity_flow_welcome)

        val toolbar = findViewById<MaterialToolbar>(ViewIds2.toolbar);
        toolbar.setNavigationIcon(DrawableIds.ic_navigation);
        toolbar.setNavigationOnClickListener { view -> onBackClick(view) }

        // Read before any view work, so a missing binder extra fails at once.
        mUserBinder = getUserBinder()

        cover = findViewById(ViewIds2.cover);
        title = findViewById(ViewIds2.title);

        avatar = findViewById(ViewIds2.user_avatar);
        nameView = findViewById(ViewIds2.name);
        userTitle = findViewById(ViewIds2.user_title);
        welcomeMsg = findViewById(ViewIds2.tv_welcome_msg);

        stepCountTv = findViewById(ViewIds2.tv_step_count);
        noStepsAssigneeTv = findViewById(ViewIds2.no_steps_assign_to_you);
        moreCountTv = findViewById(ViewIds2.tv_more_count);
        stepsLayout = findViewById(ViewIds2.layout_steps);
        turnOnOffInfoTv = findViewById(ViewIds2.tv_turn_off_on_info);

        val headerImage = findViewById<ImageView>(ViewIds2.bg_image);
        val bgIcon = findViewById<View>(ViewIds2.bg_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this)) {
            headerImage.setImageResource(DrawableIds.header_image_dark);
            bgIcon.setBackgroundResource(DrawableIds.header_bg_dark);
        } else {
            headerImage.setImageResource(DrawableIds.header_image_light);
            bgIcon.setBackgroundResource(DrawableIds.header_bg_light);
        }

        val continueBtn = findViewById<Button>(ViewIds2.btn_continue);
        val backBtn = findViewById<Button>(ViewIds2.btn_back);
        // The back button is always hidden, and toolbar navigation does the back action.
        backBtn.visibility = View.GONE;
        val jumpIntent = getJumpIntent()
        // This choice sets showSteps, which renderSteps checks later, so it has to come before the
        // presenter can call showWorkflow.
        if (jumpIntent != null) {
            showSteps = true;
            continueBtn.setOnClickListener { view -> onContinueClick(view) };
            continueBtn.visibility = View.VISIBLE;
            turnOnOffInfoTv.visibility = View.GONE;
        } else {
            showSteps = false;
            continueBtn.visibility = View.GONE;
            moreCountTv.visibility = View.GONE;
            noStepsAssigneeTv.visibility = View.GONE;
            stepCountTv.visibility = View.GONE;
            turnOnOffInfoTv.visibility = View.VISIBLE;
        }

        // Bound last, so presenter callbacks only arrive once every lateinit view field is
        // assigned.
        mPresenter = WorkflowPresenter();
        mPresenter.bind(mUserBinder);
        mPresenter.attachView(this);
    }

    /**
     * The presenter is released before super.onDestroy, so no callback reaches a destroyed
     * activity through it.
     */
    override fun onDestroy() {
        mPresenter.unbind()
        mPresenter.detachView();
        super.onDestroy()
    }

    override fun showWorkflow(workflow: Workflow) {
        // The header data comes from a Board created fresh from the binder id. The steps come from
        // the workflow passed in.
        val board = Board();
        board.setBinderId(mUserBinder.boardId);
        ParticipantViewBinder.showNoteCover(cover, board);

        title.text = board.name;

        ParticipantViewBinder.showItemWithSelf(
            avatar,
            board.owner,
            false,
        )
        nameView.text = DisplayNameUtils.getUserDisplayName(board.owner);
        userTitle.text = SessionUtils.getSessionLabel(board.owner);

        val latestWorkflow: Workflow? = board.latestWorkflow;
        // A null or empty welcome message falls back to the default string.
        if (!TextUtils.isEmpty(latestWorkflow?.welcomeMessage)) {
            welcomeMsg.text = latestWorkflow?.welcomeMessage ?: "";
        } else {
            welcomeMsg.text = getString(StringRes.default_welcome_message);
        }

        renderSteps(workflow)
    }

    override fun showError(code: Int, message: String) {
        Log.e("WorkflowFragment", "onBinderLoadError: code=${code}, message=${message}")
    }

    /**
     * The screen closes whenever the presenter reports loading.
     */
    override fun showLoading() {
        finish()
    }

    /**
     * Sorts steps in ascending order by orderNumber.
     */
    class StepComparator : Comparator<WorkflowStep> {
        override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
            return compareValues(o1.orderNumber, o2.orderNumber);
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            binder: UserBinder,
            originIntent: Intent?
        ): Intent {
            val intent = Intent(context, FlowWelcomeActivity::class.java)
            // An Application context has no task of its own, so the new activity needs NEW_TASK.
            // From an activity, CLEAR_TOP instead removes anything above an existing instance of
            // this screen.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // The binder is copied into a parcelable UserBinderVO and wrapped, which is the form
            // getUserBinder unwraps.
            val binderVO = UserBinderVO();
            binderVO.copyFrom(binder);
            intent.putExtra("UserBinderVO", ParcelUtil.wrap(binderVO))
            // The extra is only added when an intent is given, so getJumpIntent returns null
            // otherwise, which hides Continue and the steps.
            originIntent?.let { intent.putExtra("jump_intent", it) };
            return intent;
        }
    }
}
