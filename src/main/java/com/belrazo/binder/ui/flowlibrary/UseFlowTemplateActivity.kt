/*
 * Previews a workflow template before it is used. getStartIntent packs the template into the
 * intent as a wrapped UserBinderVO, only when isBoardType200 holds, plus an optional destination
 * binder id. onCreate unwraps it into template, adds a WorkflowPreviewFragment on first creation
 * and adds a Use action that starts CreateFlowConversationActivity. The toolbar follows the back
 * stack through refreshToolbar, and the activity stays registered on the default EventBus from
 * onCreate until onDestroy, finishing on event code 235.
 */
package com.belrazo.binder.ui.flowlibrary



import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.FragmentManager
import base.BaseActivity
import app.event.BusEvent
import app.model2.UserBinder
import app.res.DrawableIds
import app.res.LayoutRes
import app.res.StringRes
import app.res.ViewIds2
import parcel.ParcelUtil
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.ActionTextView
import com.belrazo.util.Log

class UseFlowTemplateActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar
    private var useMenuItem: MenuItem? = null

    private var template: UserBinder? = null

    private val destBinderId: String?
        get() = intent?.getStringExtra(EXTRA_DEST_BINDER_ID)

    /**
     * The extra is unwrapped anew on every access, which is why onCreate caches the result in
     * template; it is null when the intent, the extra or the unwrapped value is missing.
     */
    private val flowTemplate: UserBinder?
        get() {
            val intent = this.intent
            val model: UserBinderVO? = ParcelUtil.unwrap(
                    if (intent != null) {
                        // API 33 and later use the typed overload, older releases the deprecated
                        // one; the key is the class simple name, the same key getStartIntent
                        // writes.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(UserBinderVO::class.java.simpleName, Parcelable::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(UserBinderVO::class.java.simpleName)
                        }
                    } else null
                ) as UserBinderVO?
            return model?.toUserBinder()
        }

    private fun onNavigationClicked(v: View) {
        onBackPressed()
    }

    private fun onUseClicked(v: View) {
        performUse()
    }

    private fun performUse() {
        Log.d(TAG, "performUse: ")
        // This reads the template from the intent again rather than using the cached template
        // field.
        startActivity(CreateFlowConversationActivity.createIntent(this, flowTemplate, destBinderId))
    }

    private fun refreshToolbar() {
        Log.d(TAG, "refreshToolbar: count=${supportFragmentManager.backStackEntryCount}")
        toolbar.setNavigationIcon(DrawableIds.navigationIcon)
        // Only a WorkflowPreviewFragment in the container sets the title, to the workflow name, or
        // empty when template or its workflow is null; any other fragment leaves the title
        // unchanged.
        val current = supportFragmentManager.findFragmentById(ViewIds2.fragmentContainer)
        Log.d(TAG, "refreshToolbar: current=$current")
        if (current is WorkflowPreviewFragment) {
            val name = template?.workflow?.name ?: ""
            toolbar.title = name
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(LayoutRes.activityUseFlowTemplate)
        toolbar = findViewById(ViewIds2.toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClicked(it) }
        // The action view carries its own click listener, so a tap on Use goes to onUseClicked;
        // SHOW_AS_ACTION_ALWAYS keeps it on the bar instead of the overflow menu.
        toolbar.menu.add(POSITION_SECONDARY, MENU_USE, 0, StringRes.Use).also {
            useMenuItem = it
            val ab = ActionTextView(this)
            ab.text = getString(StringRes.Use)
            ab.setOnClickListener { v -> onUseClicked(v) }
            it.actionView = ab
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // Cached before the fragment is created, because both the preview fragment and the toolbar
        // title read it.
        template = flowTemplate

        // After recreation the fragment manager restores the preview fragment itself, so adding it
        // again would stack a second copy. Executing the transaction now lets refreshToolbar below
        // find the fragment and set the title.
        if (savedInstanceState == null) {
            WorkflowPreviewFragment.createInstance(template).also {
                supportFragmentManager.beginTransaction().add(ViewIds2.fragmentContainer, it).commit()
            }
            supportFragmentManager.executePendingTransactions()
        }

        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Only code 235 finishes the activity; every other event code is ignored.
     */
    @Subscribe
    fun onSubscribeEvent(evt: BusEvent) {
        when(evt.code) {
            235 -> {
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "UseFlowTemplateActivity"

        private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"

        private const val POSITION_SECONDARY = 2

        private const val MENU_USE = 1001

        fun getStartIntent(context: Context, template: UserBinder?, destBinderId: String?): Intent {
            // An Application context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is
            // added.
            val intent = if (context is Application) {
                Intent(context, UseFlowTemplateActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                Intent(context, UseFlowTemplateActivity::class.java)
            }
            if (template != null) {
                // A template that is not isBoardType200 is only logged and left out of the intent,
                // so flowTemplate later reads null.
                if (!template.isBoardType200) {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                } else {
                    val vo = UserBinderVO()
                    vo.copyFrom(template)

                    intent.putExtra(UserBinderVO::class.java.simpleName, ParcelUtil.wrap(vo))
                }
            }
            // A null or empty id is not stored, so destBinderId reads null in both cases.
            if (!destBinderId.isNullOrEmpty()) {
                intent.putExtra(EXTRA_DEST_BINDER_ID, destBinderId)
            }
            return intent
        }
    }
}
