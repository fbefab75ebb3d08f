/*
 * Runs the steps of creating a flow conversation inside one fragment container. createIntent packs
 * an optional workflow template and an optional blank workspace id into the intent. onCreate
 * copies both into an activity-scoped CreateFlowViewModel, then picks the first fragment by
 * whether that view model reports notification groups. After that, each back-stack change re-runs
 * refreshToolbar, which picks the close or back icon from the back-stack depth and the title from
 * the fragment now in the container.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.model2.UserBinder
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import com.belrazo.binder.ui.properties.EditPropsFragment
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.wsvariables.WorkspaceVariablesFragment
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import parcel.ParcelUtil
import flow.ui.CreateFlowViewModel
import flow.ui.FlowCoverFragment
import base.BaseActivity

/**
 * Entry Activity of creating a flow conversation.
 */
class CreateFlowConversationActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * All three views are bound in onCreate before the first refreshToolbar call; reading them any
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var toolbar: Toolbar
    /**
     * Hidden by refreshToolbar whenever the container holds anything other than FlowCoverFragment,
     * and nothing here makes it visible again.
     */
    private lateinit var viewStub: View

    /**
     * The template passed in the launching intent. It might be
     * null if the new conversation is not based on a template.
     */
    private val binderTemplate: UserBinder?
        get() {
            // The getter reads the intent again on each access, so each read yields a freshly
            // converted UserBinder.
            val parcelable: Parcelable? = if (intent != null) {
                // On API 33 and later the typed getParcelableExtra overload is used, while older
                // releases only offer the untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)
                } else {
                    intent.getParcelableExtra<Parcelable>("UserBinderVO")
                }
            } else null
            // The extra is the ParcelUtil wrapper written by createIntent, so an intent without it
            // ends as a null template.
            val vo = ParcelUtil.unwrap(parcelable) as UserBinderVO?
            return vo?.toUserBinder()
        }

    /**
     * Null whenever createIntent got a null or empty id, because it then writes no extra.
     */
    private val blankWorkspaceId: String?
        get() = intent?.getStringExtra(EXTRA_BLANK_WORKSPACE_ID)

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun refreshToolbar() {
        // A count of 0 means only the initial fragment is showing, so the close icon is used;
        // after one fragment is pushed the count is 1 and the back icon appears.
        val count = supportFragmentManager.backStackEntryCount
        Log.d(TAG, "refreshToolbar: count=$count")
        if (count > 0) {
            toolbar.setNavigationIcon(DrawableIds.iconBack)
        } else {
            toolbar.setNavigationIcon(DrawableIds.iconClose)
        }
        val current = supportFragmentManager.findFragmentById(ViewIds2.fragmentContainer)
        Log.d(TAG, "refreshToolbar: current=$current")
        val isMeetConfig = current is FlowCoverFragment
        // FlowCoverFragment is the only case that leaves viewStub untouched.
        if (!isMeetConfig) {
            viewStub.visibility = View.GONE
        }
        // Both role fragments get the same title, and a fragment matching no branch leaves the
        // previous title in place.
        if (current is WorkspaceVariablesFragment) {
            toolbarTitle.text = getString(StringRes.workspaceVariables)
        } else if (current is AssignRolesFragment) {
            toolbarTitle.text = capitalizeWords(getString(StringRes.assignRoles))
        } else if (current is AssignSfRolesFragment) {
            toolbarTitle.text = capitalizeWords(getString(StringRes.assignRoles))
        } else if (current is AddDetailsFragment) {
            toolbarTitle.text = capitalizeWords(getString(StringRes.addDetails))
        } else if (isMeetConfig) {
            toolbarTitle.text = capitalizeWords(getString(StringRes.flowPreviewCreate))
        } else if (current is EditPropsFragment) {
            toolbarTitle.text = getString(StringRes.editProperties)
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activityCreateFlowConversation)
        toolbar = findViewById(ViewIds2.toolbar)
        toolbarTitle = toolbar.findViewById(ViewIds2.toolbarTitle)
        super.setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { view: View -> onNavigationClick(view) }
        viewStub = findViewById(ViewIds2.viewStub)
        val viewModel = ViewModelProvider(this)[CreateFlowViewModel::class.java]
        // Both values are set again on every onCreate, recreation included, so they always come
        // from the launching intent.
        viewModel.board = binderTemplate
        viewModel.binderName = blankWorkspaceId
        val fragmentManager = supportFragmentManager
        val fragment: Fragment
        // After recreation the FragmentManager restores the earlier fragment, so adding one only
        // on first creation avoids stacking a second copy.
        if (savedInstanceState == null) {
            fragment = if (viewModel.hasNotificationGroups()) {
                WorkspaceVariablesFragment.newInstance()
            } else {
                AssignRolesFragment.newInstance()
            }
            // The first fragment is not put on the back stack, so it is the base entry at count 0.
            fragmentManager.beginTransaction().add(ViewIds2.fragmentContainer, fragment).commit()
            // Running the add right away lets the refreshToolbar call below find the fragment in
            // the container.
            fragmentManager.executePendingTransactions()
        }
        fragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    companion object {
        private const val TAG = "CreateFlowConversation"
        private const val EXTRA_BLANK_WORKSPACE_ID = "blank_workspace_id"

        /**
         * Create an intent for launching the activity.
         * @param template - The template object, can be null
         */
        fun createIntent(
            context: Context,
            template: UserBinder?, blankWorkspaceId: String?
        ): Intent {
            val intent = Intent(context, CreateFlowConversationActivity::class.java)
            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity;
            // only the Application case is checked here.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (template != null) {
                // A template failing isBoardType200 is only logged and left out, so the activity
                // starts with no template.
                if (!template.isBoardType200) {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                } else {
                    val vo = UserBinderVO()
                    vo.copyFrom(template)
                    intent.putExtra("UserBinderVO", ParcelUtil.wrap(vo))
                }
            }
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra(EXTRA_BLANK_WORKSPACE_ID, blankWorkspaceId)
            }
            return intent
        }
    }
}
