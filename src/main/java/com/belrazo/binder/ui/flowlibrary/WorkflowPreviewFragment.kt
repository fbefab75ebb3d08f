/*
 * Shows a preview of a workflow template on top of WorkflowBaseFragment. createInstance packs the
 * template into the fragment arguments, and prepareArguments reads it back to add the template's
 * role labels to each step's bundle. Selection is turned off, the workflow is reported as
 * editable, step users come from getParticipants, and a 403 or 404 error closes the preview.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.belrazo.binder.ui.vo.UserBinderVO
import app.model2.User
import app.model2.UserBinder
import app.model2.WorkflowStep
import parcel.ParcelUtil
import workflow.WorkflowBaseFragment

class WorkflowPreviewFragment : WorkflowBaseFragment() {
    companion object {
        fun createInstance(template: UserBinder?): Fragment {
            return WorkflowPreviewFragment().apply {
                // A null template leaves the arguments unset, so getTemplateFromArguments returns
                // null and no role labels are added.
                if (template != null) {
                    val args = Bundle()
                    val vo = UserBinderVO()
                    vo.copyFrom(template)
                    args.putParcelable("UserBinderVO", ParcelUtil.wrap(vo))
                    arguments = args
                }
            }
        }
    }

    private val workflowEditable: Boolean = true

    private fun getTemplateFromArguments(): UserBinder? {
        val parcelable = arguments?.run {
            // API 33 and later uses the typed overload and older versions use the untyped one;
            // both read the same key that createInstance writes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable("UserBinderVO", Parcelable::class.java)
            } else {
                getParcelable("UserBinderVO")
            }
        }
        val vo = ParcelUtil.unwrap(parcelable) as UserBinderVO?
        return vo?.run {
            toUserBinder()
        }
    }

    override fun isSelectionEnabled(): Boolean {
        return false
    }

    override fun isWorkflowEditable(): Boolean {
        return workflowEditable
    }

    override fun getStepUsers(step: WorkflowStep): MutableList<User?> {
        return step.getParticipants(true, true).toMutableList()
    }

    override fun onError(errorCode: Int, message: String?) {
        // Other error codes are ignored.
        if (errorCode == 403 || errorCode == 404) {
            dismissPreview()
        }
    }

    override fun prepareArguments(step: WorkflowStep, args: Bundle?) {
        // The preview type is set even without a template; when args is null the whole method does
        // nothing.
        args?.putInt("workflow_preview_type", 100)

        // The template is rebuilt from the arguments on every call instead of being kept.
        val template = getTemplateFromArguments()
        template?.run {
            this.workflow?.roleLabelsByName?.run {
                args?.putParcelable("workflow_role_labels", ParcelUtil.wrap(this))
            }
        }
    }

    override fun onReset() {
    }
}
