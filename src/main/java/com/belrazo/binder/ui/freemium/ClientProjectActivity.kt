/*
 * Shows a project screen whose drawer holds a timeline list, and falls back to an empty view with
 * the organization name, logo, the user's avatar and an account-settings button when no project is
 * open. onCreate reads children of emptyView after super.onCreate, so prepareLayout must already
 * have inflated it, or the lateinit access throws. Data callbacks from the base class ask the view
 * model for a new project when the current one is missing or deleted, then switch between the
 * empty view and the project and lock or unlock the drawer. A timeline tap or a new intent
 * carrying a parcelled binder closes the drawer and selects that project after a short delay.
 */
package com.belrazo.binder.ui.freemium

import parcel.ParcelUtil
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.call.util.PlaceholderHelper
import app.interactor.MyProfileInteractorImpl
import app.model2.BaseObject
import app.model2.UserBinder
import app.placeholder.ProjectActivity
import app.res.AppRegistry
import app.res.LayoutRes
import app.res.ViewIds2
import app.settings.ConfigManager
import app.workspace.MepCoreManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.timeline.TimelineFragment
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.mepsdk.widget.ParticipantViewBinder
import com.belrazo.util.Log

class ClientProjectActivity : ProjectActivity(), TimelineFragment.TimelineListener {

    /**
     * Set in setupDrawerForNewUi, either found by tag or newly added. Until then it is null, and
     * onProjectUpdated leaves the timeline untouched.
     */
    private var timelineFragment: TimelineFragment? = null

    /**
     * Main-looper handler that onChatOpenClicked uses to delay project selection on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Inflated from the stub in prepareLayout. onCreate and onWindowInsetsApplied both read it.
     */
    private lateinit var emptyView: View

    private lateinit var orgNameView: TextView

    private lateinit var orgLogoView: ShapeableImageView

    private lateinit var avatarView: MXCoverView

    private lateinit var companyNameView: TextView

    private lateinit var companyLogoView: ShapeableImageView

    /**
     * With an open project, the empty view hides and the drawer unlocks. Without one, the empty
     * view shows, the bottom drawer hides and the drawer is locked closed, so the timeline cannot
     * be swiped open over the empty state.
     */
    private fun refreshEmptyView() {
        if (getViewModel().hasOpenProject()) {
            emptyView.visibility = View.GONE
            Log.d("ClientProjectActivity", "refreshEmptyView: set LOCK_MODE_UNDEFINED")
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } else {
            emptyView.visibility = View.VISIBLE
            getBottomDrawerView().visibility = View.GONE
            Log.d("ClientProjectActivity", "refreshEmptyView: set LOCK_MODE_LOCKED_CLOSED")
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    /**
     * Takes one of three paths. With no square logo on the group, placeholders are shown. With a
     * logo but no org URL loaded yet, it registers a callback that retries on success, which
     * re-reads orgUrl, or shows placeholders on error. Otherwise Glide loads orgUrl, not the
     * group's logo field, into LogoTarget. onCreate calls this for two views, so up to two
     * callbacks may be registered, one per view.
     */
    private fun refreshLogo(logoView: ShapeableImageView) {
        Log.d("ClientProjectActivity", "refreshLogo: ")
        val group = MepCoreManager.getInstance().groupManager.groupObject
        if (!TextUtils.isEmpty(group.mainColorSquareLogo)) {
            val localUrl = ConfigManager.getInstance().orgUrl
            if (TextUtils.isEmpty(localUrl)) {
                ConfigManager.getInstance().addCallback(object : BaseObject.Callback {
                    override fun onSuccess(requestId: String?, result: String?) {
                        refreshLogo(logoView)
                    }

                    override fun onProgress(requestId: String?, bytes: Long, totalBytes: Long) {
                    }

                    override fun onError(requestId: String?, errorCode: Int, errorMessage: String?) {
                        logoView.setBackgroundDrawable(
                            PlaceholderHelper.backgroundFor(this@ClientProjectActivity, logoView)
                        )
                        logoView.setImageDrawable(
                            PlaceholderHelper.imageFor(
                                this@ClientProjectActivity,
                                group
                            )
                        )
                    }
                })
            } else {
                // ALL keeps both the original and the transformed image in Glide's disk cache.
                val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(this).load(localUrl).apply(options).into(LogoTarget(logoView))
            }
        } else {
            logoView.setBackgroundDrawable(
                PlaceholderHelper.backgroundFor(this@ClientProjectActivity, logoView)
            )
            logoView.setImageDrawable(PlaceholderHelper.imageFor(this@ClientProjectActivity, group))
        }
    }

    /**
     * Builds the settings intent from the profile interactor's current user at click time.
     */
    private fun openAccountSettings() {
        Log.d("ClientProjectActivity", "performAccountSettings: ")
        val user = MyProfileInteractorImpl.getInstance().currentUser
        startActivity(ProfileDetailsActivity.createAccountSettingsIntent(this, user))
    }

    /**
     * For projects where isBoardType100 is false, it collapses the app bar without animation,
     * hides the bottom drawer, unlocks the drawer and removes any workflow and chat fragments. It
     * then returns early, so refreshEmptyView does not run for them.
     */
    override fun onProjectLoaded(project: UserBinder) {
        Log.d("ClientProjectActivity", "beforeProjectOpened: ")
        if (!project.isBoardType100) {
            getAppBarLayout().setExpanded(false, false)
            getBottomDrawerView().visibility = View.GONE
            getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
            getWorkflowFragment()?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            getChatFragment()?.let {
                supportFragmentManager.beginTransaction().remove(it).commit()
            }
            return
        }
        refreshEmptyView()
    }

    override fun onDataReady() {
        Log.d("ClientProjectActivity", "onChatDataReady: ")
        // A null board and a deleted board are handled alike, and either triggers a new selection
        // before the empty view is refreshed.
        if (getViewModel().currentBoard == null || getViewModel().currentBoard?.isDeleted == true) {
            Log.d(
                "ClientProjectActivity",
                "onChatDataReady: no projects or the current project is deleted, will pick new one."
            )
            getViewModel().selectNewProject()
        }
        refreshEmptyView()
    }

    override fun onDataPending() {
        // Unlike onDataReady, this also checks currentProject. A null currentProject gives null ==
        // true, which is false, so on its own it does not force a new selection.
        if (getViewModel().currentBoard == null || getViewModel().currentBoard?.isDeleted == true || getViewModel().currentProject?.isDeleted == true
        ) {
            Log.d(
                "ClientProjectActivity",
                "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
            )
            getViewModel().selectNewProject()
        }
        refreshEmptyView()
    }

    /**
     * Looks the fragment up by tag first, so a fragment the fragment manager restored after
     * recreation is reused instead of a duplicate being added. The callback is set in both cases,
     * because a restored fragment still needs this activity instance as its listener.
     */
    override fun setupDrawerForNewUi() {
        Log.d("ClientProjectActivity", "addDrawerContent: show timeline as drawer content")
        timelineFragment =
            supportFragmentManager.findFragmentByTag("fragment_timeline") as? TimelineFragment
        if (timelineFragment == null) {
            timelineFragment = AppRegistry.createTimelineFragment() as TimelineFragment
            supportFragmentManager.beginTransaction().add(ViewIds2.drawer_content, timelineFragment!!, "fragment_timeline")
                .commit()
        }
        timelineFragment!!.setCallback(this)
    }

    /**
     * A null chat is ignored. The drawer starts closing first, and the selection runs 200 ms later
     * on the main thread.
     */
    override fun onChatOpenClicked(chat: UserBinder?) {
        if (chat == null) return
        getDrawerLayout().closeDrawer(GravityCompat.START)
        handler.postDelayed({
            getViewModel().selectProject(chat)
        }, 200)
    }

    /**
     * Marks the project as selected in the timeline, when the timeline exists, and then lets the
     * base class expand the app bar if the workflow is empty.
     */
    override fun onProjectUpdated(project: UserBinder) {
        Log.d("ClientProjectActivity", "afterProjectOpened: ")
        timelineFragment?.setSelectedProject(project)
        expandIfWorkflowEmpty()
    }

    override fun prepareLayout() {
        Log.d("ClientProjectActivity", "initEmptyView: ")
        // The layout resource must be set before inflate. A ViewStub can be inflated only once,
        // because it removes itself from its parent, so calling this a second time would throw.
        getEmptyViewStub().setLayoutResource(LayoutRes.client_project_empty_view)
        emptyView = getEmptyViewStub().inflate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("ClientProjectActivity", "onCreate: set LOCK_MODE_UNDEFINED")
        // Starts unlocked. refreshEmptyView may lock it closed later, once data says no project is
        // open.
        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)

        companyLogoView = emptyView.findViewById(ViewIds2.company_logo)
        refreshLogo(companyLogoView)

        companyNameView = emptyView.findViewById(ViewIds2.company_name)
        // One group name fills both the empty view and the header title.
        val companyName = MepCoreManager.getInstance().groupManager.groupObject.displayName
        companyNameView.text = companyName
        avatarView = emptyView.findViewById(ViewIds2.profile_avatar)
        ParticipantViewBinder.showItemWithSelf(
            avatarView,
            MyProfileInteractorImpl.getInstance().currentUser,
            false
        )
        emptyView.findViewById<View>(ViewIds2.account_settings)
            .setOnClickListener { openAccountSettings() }

        orgNameView = findViewById(ViewIds2.header_title)
        orgNameView.text = companyName
        orgLogoView = findViewById(ViewIds2.header_logo)
        refreshLogo(orgLogoView)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("ClientProjectActivity", "onNewIntent: ")
        // Replaces the stored intent, so later getIntent calls see this one.
        setIntent(intent)
        // With no "UserBinderVO" extra, or when unwrap yields null, nothing happens. Otherwise the
        // binder is opened as if it had been tapped in the timeline.
        val vo = ParcelUtil.unwrap<UserBinderVO>(intent.getParcelableExtra("UserBinderVO"))
            ?: return
        onChatOpenClicked(vo.toUserBinder())
    }

    override fun onResume() {
        // Opens the drawer only when a drawer open is pending and a project is open, and it does
        // so before super.onResume runs.
        if (getViewModel().isDrawerPending && getViewModel().hasOpenProject()) {
            getDrawerLayout().openDrawer(GravityCompat.START)
        }
        super.onResume()
    }

    override fun onWindowInsetsApplied(
        v: View,
        windowInsets: WindowInsetsCompat,
        insets: Insets
    ) {
        // Requires the empty view's parent to be a CoordinatorLayout, or the cast throws. A 48 px
        // bottom inset gives a 48 px bottom margin, which keeps the view above the navigation bar.
        // Reassigning layoutParams is what applies the change.
        val lp = emptyView.layoutParams as CoordinatorLayout.LayoutParams
        lp.bottomMargin = insets.bottom
        emptyView.layoutParams = lp
    }

    /**
     * Join taps from the timeline are ignored here.
     */
    override fun onJoinClicked(meet: UserBinder?) {}

    /**
     * Glide target that drops the placeholder background once the real logo arrives, so the two
     * are never drawn together. Clearing the load leaves the current image in place.
     */
    private class LogoTarget(private val logoView: ShapeableImageView) :
        CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            logoView.setBackgroundDrawable(null)
            logoView.setImageDrawable(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    companion object {
        /**
         * Plain explicit intent with no extras, so onNewIntent finds no binder when it receives
         * this intent.
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, ClientProjectActivity::class.java)
    }
}
