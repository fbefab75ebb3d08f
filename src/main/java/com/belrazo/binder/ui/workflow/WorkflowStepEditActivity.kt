/*
 * Hosts the step editor. onCreate reads the step that createIntent packed, stores it in the view
 * model and, on first creation, adds WorkflowStepEditFragment to fragment_container. The toolbar
 * title follows whichever fragment sits in that container; it is refreshed at start and on every
 * back stack change, and it switches to the preview title when WorkflowStepPreviewFragment is
 * shown. The window draws edge to edge, and one insets listener pads the app bar and the content
 * to keep them clear of the system bars and the keyboard.
 */
package com.belrazo.binder.ui.workflow

import parcel.ParcelUtil
import base.BaseActivity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.R
import app.model2.WorkflowStep
import com.belrazo.binder.ui.vo.WorkflowStepVO
import viewmodel.WorkflowStepViewModel

/**
 * Activity that hosts [WorkflowStepEditFragment] and [WorkflowStepPreviewFragment] to edit a step.
 */
class WorkflowStepEditActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var viewModel: WorkflowStepViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var step: WorkflowStep

    /**
     * Reads the wrapped value object under the same key that createIntent uses, converts it,
     * stores it in step and returns it; a missing bundle passes null to ParcelUtil.unwrap.
     */
    private fun readStep(): WorkflowStep {
        val bundle = intent.extras
        val parcelable = if (bundle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable("WorkflowStepVO", android.os.Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getParcelable<android.os.Parcelable>("WorkflowStepVO")
            }
        } else {
            null
        }
        val stepVO = ParcelUtil.unwrap(parcelable) as WorkflowStepVO
        step = stepVO.toWorkflowStep()
        return step
    }

    /**
     * Chooses the title by fragment type; if the container holds neither fragment, the previous
     * title is left as it is.
     */
    private fun updateTitle() {
        val fragment = supportFragmentManager.findFragmentById(
            R.id.fragment_container,
        )
        if (fragment is WorkflowStepEditFragment) {
            toolbarTitle.text = getString(R.string.wf_step_content)
        } else if (fragment is WorkflowStepPreviewFragment) {
            toolbarTitle.text = getString(R.string.wf_cond_branch_preview)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the system bars; the insets listener below adds the padding that
        // keeps the views clear of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_workflow_step_edit)

        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
        // Up goes through onBackPressed, so a fragment on the back stack is popped before the
        // activity closes.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Only on first creation: after recreation the fragment manager restores the added
        // fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            viewModel = ViewModelProvider(this).get(WorkflowStepViewModel::class.java)
            viewModel.setStep(readStep())
            val fragment = WorkflowStepEditFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            // Runs the commit at once so that updateTitle just below finds the fragment in the
            // container.
            supportFragmentManager.executePendingTransactions()
        }
        updateTitle()
        // Every later push or pop of the back stack retitles the toolbar through
        // onBackStackChanged.
        supportFragmentManager.addOnBackStackChangedListener(this)
        val fragmentContainer = findViewById<View>(R.id.content_layout)
        val appBarLayout =
            findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.app_bar_layout)
        // The insets combine the system bars and the IME, so the bottom padding grows to cover an
        // open keyboard. The top inset goes to the app bar and the other three sides to the
        // content, and each view keeps its remaining padding.
        ViewCompat.setOnApplyWindowInsetsListener(fragmentContainer) { _, insetsCompat ->
            val insets = insetsCompat.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            // Apply the top inset to AppBarLayout
            appBarLayout.setPadding(
                appBarLayout.paddingLeft,
                insets.top,
                appBarLayout.paddingRight,
                appBarLayout.paddingBottom,
            )
            // Apply left, right and bottom insets to the container, keeping its top padding
            fragmentContainer.setPadding(
                insets.left,
                fragmentContainer.paddingTop,
                insets.right,
                insets.bottom,
            )
            // Returning CONSUMED stops these insets from reaching child views, so they are not
            // padded twice.
            WindowInsetsCompat.CONSUMED
        }
    }

    override fun onBackStackChanged() {
        updateTitle()
    }

    companion object {
        /**
         * Builds the launch intent: the step is copied into a WorkflowStepVO, wrapped by
         * ParcelUtil and stored under the key WorkflowStepVO, which both readStep and the details
         * screen read back.
         */
        fun createIntent(
            context: Context,
            step: WorkflowStep,
        ): Intent {
            val i = Intent(context, WorkflowStepEditActivity::class.java)
            val vo = WorkflowStepVO()
            vo.copyFrom(step)
            val bundle = Bundle()
            val wrapper = ParcelUtil.wrap(vo)
            bundle.putParcelable("WorkflowStepVO", wrapper)
            i.putExtras(bundle)
            return i
        }
    }
}
