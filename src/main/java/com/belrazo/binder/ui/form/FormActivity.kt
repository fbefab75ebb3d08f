package com.belrazo.binder.ui.form

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import app.model2.Transaction
import app.model2.WorkflowStep
import base.BaseActivity
import com.belrazo.binder.ui.action.NewActionActivity
import com.google.android.material.button.MaterialButton
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import parcel.ParcelUtil

/**
 * Hosts FormFragment: sets up the activity-scoped FormViewModel (the form, the page to show and
 * the template-preview flag) from the intent before the fragment's view is created.
 */
class FormActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(container, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(page)

        val vm = ViewModelProvider(this)[FormViewModel::class.java]
        val vo = ParcelUtil.unwrap(intent.getParcelableExtra<Parcelable>("form")) as BinderTransactionVO
        vm.init(vo.toBinderTransaction())
        vm.viewType = intent.getSerializableExtra("view_type") as ViewType
        vm.templatePreview = intent.getBooleanExtra("template_preview", false)
        // a template previewed for a flow step (the content library's pick) goes on to the new step's screens with it
        val step = ParcelUtil.unwrap(intent.getParcelableExtra<Parcelable>("current_step")) as WorkflowStepVO?
        if (vm.viewType == ViewType.TEMPLATE_PREVIEW && step != null) {
            page.addView(MaterialButton(this).apply {
                setText(mep.R.string.Next)
                setOnClickListener {
                    startActivity(NewActionActivity.createTransactionTemplateIntent(this@FormActivity,
                        intent.getStringExtra("dest_binder_id") ?: "", vm.form.type, step.toWorkflowStep(), vm.form,
                        intent.getIntExtra("new_step_position", 100)))
                    finish()
                }
            })
        }

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(container.id, FormFragment.newInstance()).commit()
        }
    }

    companion object {
        /**
         * [binderId] is the binder the form is used in, [step] and [stepPosition] the flow step it
         * is previewed for; [extras] are passed along with them.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            viewType: ViewType,
            binderId: String? = null,
            transaction: Transaction,
            step: WorkflowStep? = null,
            templatePreview: Boolean = false,
            stepPosition: Int = 0,
            extras: Bundle? = null,
        ): Intent {
            val intent = Intent(context, FormActivity::class.java)
            if (extras != null) {
                intent.putExtras(extras)
            }
            intent.putExtra("view_type", viewType)
            intent.putExtra("dest_binder_id", binderId)
            val vo = BinderTransactionVO()
            vo.copyFrom(transaction)
            intent.putExtra("form", ParcelUtil.wrap(vo))
            if (step != null) {
                val stepVo = WorkflowStepVO()
                stepVo.copyFrom(step)
                intent.putExtra("current_step", ParcelUtil.wrap(stepVo))
            }
            intent.putExtra("template_preview", templatePreview)
            intent.putExtra("new_step_position", stepPosition)
            return intent
        }

        @JvmStatic
        fun newIntent(
            context: Context,
            viewType: ViewType,
            binderId: String?,
            transaction: Transaction,
            step: WorkflowStep?,
            templatePreview: Boolean,
            stepPosition: Int,
            extras: Bundle?,
        ): Intent = createIntent(context, viewType, binderId, transaction, step, templatePreview, stepPosition, extras)
    }
}
