/*
 * Shows the flow template library in one fragment container. createIntent writes an optional blank
 * workspace id and an optional folder. onCreate turns the folder into selectedTemplate on an
 * activity-scoped FlowTemplateViewModel, then opens FlowTemplateListFragment when a folder was
 * given and FlowTemplateListFragment2 otherwise. refreshToolbar reads these values back on each
 * back-stack change to set the title and icon. The activity is registered on the default EventBus
 * from onCreate until onDestroy, so a bus event can finish it.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.event.BusEvent
import app.model2.Binder2
import app.model2.UserBinder
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import parcel.ParcelUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import base.BaseActivity

class FlowLibraryActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * Assigned first thing in onCreate, because both the fragment choice and refreshToolbar read
     * selectedTemplate.
     */
    lateinit var viewModel: FlowTemplateViewModel
    private lateinit var toolbar: MaterialToolbar
    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    private fun refreshToolbar() {
        Log.d("FlowLibraryActivity", "refreshToolbar: count=" + supportFragmentManager.backStackEntryCount)
        val current = supportFragmentManager.findFragmentById(ViewIds2.fragmentContainer)
        Log.d("FlowLibraryActivity", "refreshToolbar: current=$current")
        // A fragment of any other type leaves the title and icon as they were.
        if (current is FlowTemplateListFragment) {
            // With no selected template, the title is not changed and only the back icon is set.
            if (viewModel.selectedTemplate != null) {
                val template = viewModel.selectedTemplate
                setTitle(template?.displayName)
            }
            toolbar.setNavigationIcon(DrawableIds.iconBack)
        } else if (current is FlowTemplateListFragment2) {
            val intent = intent
            val blankWorkspaceId = intent?.getStringExtra(EXTRA_BLANK_WORKSPACE_ID)
            setTitle(
                if (TextUtils.isEmpty(blankWorkspaceId)) {
                    StringRes.flowLibraryTitle
                } else {
                    StringRes.blankWorkspaceFlowTitle
                }
            )
            toolbar.setNavigationIcon(DrawableIds.iconClose)
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activityFlowLibrary)
        viewModel = ViewModelProvider(this)[FlowTemplateViewModel::class.java]
        val extras = intent.extras
        // Without the "UserBinderVO" key, selectedTemplate stays null and the list of all
        // templates is shown.
        if (extras != null && extras.containsKey("UserBinderVO")) {
            val parcelable = intent.extras
                    ?.getParcelable<Parcelable>("UserBinderVO")
            // The extra is the ParcelUtil wrapper written by createIntent, and a null unwrap
            // result also leaves selectedTemplate null.
            val userBinder = ParcelUtil.unwrap(parcelable) as UserBinderVO?
            if (userBinder != null) {
                viewModel.selectedTemplate = userBinder.toUserBinder()
            }
        }
        toolbar = findViewById(ViewIds2.toolbar)
        super.setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { view: View -> onNavigationClick(view) }
        val fragmentManager = supportFragmentManager
        val fragment: Fragment
        if (savedInstanceState == null) {
            // Both fragments receive the whole extras bundle, including the blank workspace id.
            fragment = if (viewModel.selectedTemplate != null) {
                FlowTemplateListFragment.newInstance(intent?.extras)
            } else {
                FlowTemplateListFragment2.newInstance(intent?.extras)
            }
            // The first fragment is added without the back stack, and only on first creation
            // because recreation restores it.
            fragmentManager.beginTransaction().add(ViewIds2.fragmentContainer, fragment).commit()
            // Running the add right away lets refreshToolbar below see the new fragment.
            fragmentManager.executePendingTransactions()
        }
        fragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
        // The default bus calls @Subscribe methods of this activity only while it is registered,
        // which is matched by the unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Events of any other type reach this method and are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Event type 235 closes this screen
        when (event.type) {
            235 -> {
                finish()
            }
        }
    }

    companion object {
        private const val EXTRA_BLANK_WORKSPACE_ID = "blank_workspace_id"

        @JvmStatic
        fun newIntent(context: Context, blankWorkspaceId: String?, folder: UserBinder?): Intent =
            createIntent(context, blankWorkspaceId, folder)

        /**
         * Create an intent for launching the activity.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            blankWorkspaceId: String?, folder: UserBinder?
        ): Intent {
            val intent = Intent(context, FlowLibraryActivity::class.java)
            // Launching from an Application context needs FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra(EXTRA_BLANK_WORKSPACE_ID, blankWorkspaceId)
            }
            // The folder is copied into a UserBinderVO and wrapped under the "UserBinderVO" key
            // that onCreate checks, and putExtras merges that bundle into the intent extras.
            if (folder != null) {
                val bundle = Bundle()
                val userBinder: UserBinderVO = UserBinderVO()
                userBinder.copyFrom(folder)
                bundle.putParcelable("UserBinderVO", ParcelUtil.wrap(userBinder))
                intent.putExtras(bundle)
            }
            return intent
        }
    }
}
