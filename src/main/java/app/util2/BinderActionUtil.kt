/*
 * Gathers the workflow-step and action helpers that binder screens share: names, labels and icons
 * keyed by integer step and transaction types, checks for who may edit or reassign, launchers that
 * route a chosen step type to a creation screen, and alert dialogs. The status checks
 * (checkEditingStatus, checkDeletingStatus, handleEditingStatus) read an ActionStatusChecker, show
 * at most one alert and return true exactly when they did so. Reassignment runs in three parts:
 * createReassignIntent builds the picker intent, handleReassignResult reads the picked contact and
 * invites it into the binder when needed, and checkAssigneeEligibility gates the choice.
 * getAssigneeStatusMap fills one LinkedHashMap of ParticipantInfo keyed by user, group or role id,
 * and each add helper merges flags into an existing entry instead of replacing it.
 */
package app.util2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import app.actionitems.WebAppLink
import app.call.util.FeedInfo
import app.chat.transaction.TransactionStepHelper
import core.AppContext
import app.contentlibrary.ContentLibraryListFragment2
import app.feed.decision.ActionTypeFactory
import app.feed.decision.FeedType
import app.interactor.BinderController
import app.interactor.BizGroupInteractorImpl
import app.interactor.Callback
import app.interactor.MyProfileInteractorImpl
import app.interactor.ResultCallback
import app.interactor.WorkflowInteractor
import parcel.ParcelUtil
import app.res.MepClientInternal
import app.res.R
import integration.core.BaseApi as ServiceType
import app.evreza.StepViews
import files.FileUtil
import app.status.ActionStatusChecker
import app.workflow.step.WorkflowStepEditFragment
import app.workspace.MepCoreManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.service.docusign.DSActivity
import app.model2.BaseObject
import app.model2.TodoItem as BinderTodo
import app.model2.Transaction as BinderTransaction
import app.model2.Board
import app.model2.BoardUser
import app.model2.GroupMember
import app.model2.Binder2 as SignatureFile
import app.model2.User
import app.model2.UserTeam
import app.model2.WorkflowRole
import app.model2.WorkflowStep
import app.model2.WorkflowVariable
import com.belrazo.binder.ui.action.ActionViewModel
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.FragmentNavigator
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.browser.BrowserActivity
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.util.Log
import contact.ContactInfo
import ddr.DdrUtil
import integration.api.JumioApi
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.LinkedHashMap

object BinderActionUtil {
    private val TAG = "BinderActionUtil"

    /**
     * Picks the display name from the step's base object by step type: assignable types read the
     * transaction title, type 60 the to-do name and type 50 the SignatureFile name. Any other
     * type, or a transaction with a null title, gives an empty string, which getStepName then
     * replaces with the step's own name.
     */
    @JvmStatic
    fun getStepObjectName(workflowStep: WorkflowStep): String {
        var name = ""
        if (isAssignableStep(workflowStep)) {
            // The nullable cast lets a missing base object fall through as a null title, so the
            // name stays empty instead of throwing.
            val title = (workflowStep.baseObject as BinderTransaction?)?.title
            if (title != null) {
                name = title
            }
        } else if (workflowStep.type == 60) {
            // For types 60 and 50 the base object must be present and of the cast type; the !!
            // throws on a null object.
            name = (workflowStep.baseObject as BinderTodo?)!!.name
        } else if (workflowStep.type == 50) {
            name = (workflowStep.baseObject as SignatureFile?)!!.name
        }
        return name
    }

    /** The name a step row or prompt shows: the name of the object behind the step, else the step's own. */
    @JvmStatic
    fun getStepName(workflowStep: WorkflowStep): String {
        return getStepObjectName(workflowStep).ifEmpty { workflowStep.name }
    }

    /**
     * Maps a step type to its icon drawable, with unknown types falling back to the integration
     * icon. Type 74 shares the to-do icon with type 60, and only type 73 looks at the base object.
     */
    @JvmStatic
    fun getStepDrawableRes(type: Int, baseObject: BaseObject? = null): Int {
        return when (type) {
            4 -> R.drawable.ic_action_conditional_branch
            20 -> R.drawable.ic_action_form
            50 -> R.drawable.ic_action_esign
            60 -> R.drawable.ic_action_todo
            70 -> R.drawable.ic_action_docusign
            30 -> R.drawable.ic_action_file_request
            31 -> R.drawable.ic_action_meeting_request
            40 -> R.drawable.ic_action_approval
            41 -> R.drawable.ic_action_acknowledgement
            72 -> R.drawable.ic_action_web_app
            73 -> {
                // Only a transaction whose subType equals "Jumio" exactly gets the Jumio icon
                // here, compared case-sensitively, while getTransactionName compares it ignoring
                // case; every other type-73 step keeps the generic integration icon.
                if (baseObject is BinderTransaction && baseObject.subType == "Jumio") {
                    R.drawable.ic_action_jumio
                } else {
                    R.drawable.ic_action_integration
                }
            }

            74 -> R.drawable.ic_action_todo
            75 -> R.drawable.ic_action_type_75
            76 -> R.drawable.ic_action_type_76
            else -> R.drawable.ic_action_integration
        }
    }

    /**
     * Resolves a step heading in two stages: the fixed label from getStepTypeLabel, and only when
     * that is empty, the display info that ActionTypeFactory builds for the step's feed type and
     * transaction subtype. useAppName picks the long typeName over shortName. Example: type 20
     * returns the Form label directly; type 73 has no fixed label, so the factory text is used. A
     * null step yields the generic Transaction string.
     */
    @JvmStatic
    fun getStepTitle(workflowStep: WorkflowStep?, useAppName: Boolean = true): String {
        if (null == workflowStep) {
            return AppContext.getString(R.string.Transaction)
        }
        var res = getStepTypeLabel(workflowStep.type)

        // The factory path binds the step's transaction through withTxn, or null when the base
        // object is not a transaction.
        if (res.isEmpty()) {
            res = if (useAppName) {
                ActionTypeFactory.ofFeedType(FeedType.fromValue(workflowStep.type))
                    .createDisplayInfo(
                        MepClientInternal.getApplication(),
                        workflowStep.transactionSubType
                    ).withTxn(workflowStep.baseObject as? BinderTransaction).typeName
            } else {
                ActionTypeFactory.ofFeedType(FeedType.fromValue(workflowStep.type))
                    .createDisplayInfo(
                        MepClientInternal.getApplication(),
                        workflowStep.transactionSubType
                    ).withTxn(workflowStep.baseObject as? BinderTransaction).shortName
            }
        }

        return res
    }

    /**
     * Returns the localized label for the types with a fixed name and an empty string for all
     * others; the else branch returns out of the when before getString runs. Types 60 and 74 share
     * the To-Do label, and callers such as getStepTitle treat the empty result as the signal to
     * look elsewhere.
     */
    @JvmStatic
    fun getStepTypeLabel(stepType: Int): String {
        val res: Int = when (stepType) {
            4 -> R.string.Conditional_Branch
            20 -> R.string.Form
            50 -> R.string.E_Sign
            60 -> R.string.To_Do_
            70 -> R.string.DocuSign
            72 -> R.string.Launch_Web_App
            74 -> R.string.To_Do_
            30 -> R.string.File_Request
            31 -> R.string.Meeting_Request
            40 -> R.string.Approval
            41 -> R.string.Acknowledgement
            else -> return ""
        }
        return AppContext.getString(res)
    }

    /**
     * Attaches a fresh WorkflowInteractor to the board's latest workflow, asks it for its
     * variables and releases it with cleanup before returning. Variables are ordered by the
     * orderNumber parsed from their custom data, and compareBy places null order numbers ahead of
     * numbered ones. The list is filled only inside onCompleted, so a null response or an error
     * leaves it empty.
     */
    @JvmStatic
    fun getSortedTransactionSteps(transaction: BinderTransaction): List<WorkflowVariable> {
        val workflowInteractor = WorkflowInteractor()
        val stepVariables: MutableList<WorkflowVariable> = ArrayList()
        workflowInteractor.attach(transaction.board?.latestWorkflow, null, null)
        workflowInteractor.retrieveVariables(object : ResultCallback<List<WorkflowVariable>> {
            override fun onCompleted(response: List<WorkflowVariable>?) {
                if (response != null) {
                    stepVariables.addAll(
                        response.sortedWith(compareBy { it.parseCustomData()?.orderNumber })
                    )
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
        workflowInteractor.cleanup()
        return stepVariables
    }

    @JvmStatic
    fun isAssignableStep(workflowStep: WorkflowStep): Boolean {
        return isAssignableStepType(workflowStep.type)
    }

    /**
     * Lists the step types treated as assignable. getStepObjectName casts the base object of
     * exactly these types to a transaction, so any type added here needs a transaction base object
     * or that cast throws.
     */
    @JvmStatic
    fun isAssignableStepType(baseObjectType: Int): Boolean {
        when (baseObjectType) {
            20, 70, 30, 31, 40, 41, 72, 73, 74, 75, 76 -> return true
            else -> return false
        }
    }

    @JvmStatic
    fun canReassign(
        owner: BoardUser,
        creator: BoardUser?,
        assignee: User?,
        checkForInternal: Boolean
    ): Boolean {
        Log.d(TAG, "canReassignAction: checkForInternal=$checkForInternal")
        // && binds tighter than ||, so each line is a separate alternative; the owner line needs
        // both isMyself and isInternalUser.
        return owner.isMyself && owner.isInternalUser ||
                creator != null && creator.isMyself ||
                assignee != null && assignee.isMyself ||
                assignee is BoardUser && StepViews.isCurrentUser(assignee) ||
                checkForInternal && canManageInternalUsers() ||
                owner.board.isFromTemplate && MyProfileInteractorImpl.getInstance().currentUser.isOrgAdmin
    }

    /**
     * Needs both the admin-edit ACL switch and an internal current user; either one alone gives
     * false. canEditEntity and canReassign both rely on this.
     */
    @JvmStatic
    fun canManageInternalUsers(): Boolean {
        return MepCoreManager.getInstance()
            .aclManager.isAdminEditEnabled && MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
    }

    /**
     * True only when the entity's creator is the signed-in user. The three supported types are
     * checked one by one, and any other type or a null creator yields false.
     */
    @JvmStatic
    private fun hasActiveOwner(entity: BaseObject): Boolean {
        if (entity is BinderTransaction) {
            val creator = entity.creator
            if (null != creator) {
                return creator.isSignedInUser
            }
        } else if (entity is BinderTodo) {
            val `val` = entity.creator
            if (null != `val`) {
                return `val`.isSignedInUser
            }
        } else if (entity is SignatureFile) {
            val `val` = entity.creator
            if (null != `val`) {
                return `val`.isSignedInUser
            }
        }
        return false
    }

    /**
     * Checks in order: created by the signed-in user, binder owner, then admin-edit rights for
     * internal users; the first match wins, so a creator can edit even without owning the binder.
     */
    @JvmStatic
    fun canEditEntity(isBinderOwner: Boolean, entity: BaseObject): Boolean {
        if (hasActiveOwner(entity)) {
            return true
        }

        // allow to edit binder properties if I'm the binder owner
        if (isBinderOwner) {
            return true
        }

        if (canManageInternalUsers()) {
            return true
        }

        return false
    }

    /**
     * Reports whether an entity refers to workflow variables that resolve for its step, or carries
     * DDR references. For a transaction the precedence groups it as (type 40 and a form-text
     * variable resolves) or a subtitle variable resolves or any reference isDdr, so the subtitle
     * and reference checks apply to every transaction type. To-dos check their note and
     * references, a SignatureFile only its description, and anything else, null included, is
     * false.
     */
    @JvmStatic
    fun matchesSearchFilter(entity: BaseObject?): Boolean {
        if (entity is BinderTransaction) {
            return entity.type == 40 && DdrUtil.extractVariableNames(
                FeedInfo.parse(entity.customData).content?.text ?: ""
            ).any {
                DdrUtil.fetchVariableForStep(
                    it,
                    entity.workflowStep
                ) != null
            }
                    || DdrUtil.extractVariableNames(entity.subtitle)
                .any {
                    DdrUtil.fetchVariableForStep(it, entity.workflowStep) != null
                } || entity.getReferences { true }
                .any { it.isDdr }
        } else if (entity is BinderTodo) {
            return DdrUtil.extractVariableNames(entity.note).any {
                DdrUtil.fetchVariableForStep(
                    it,
                    entity.workflowStep
                ) != null
            }
                    || entity.references?.any {
                it.isDdr
            }
                    ?: false
        } else if (entity is SignatureFile) {
            return DdrUtil.extractVariableNames(entity.description)
                .any {
                    DdrUtil.fetchVariableForStep(
                        it,
                        entity.workflowStep
                    ) != null
                }
        } else {
            return false
        }
    }

    /** A transaction whose button marks it done: it offers no actions and cannot be prepared. */
    @JvmStatic
    fun isFinished(transaction: BinderTransaction): Boolean = WorkflowUtil.isTaskFinished(transaction)

    /** The preparer may be changed: preparation is on and the user may edit the transaction. */
    @JvmStatic
    fun isPreparable(isTransactionOwner: Boolean, transaction: BinderTransaction): Boolean {
        // Both parts must hold: with preparation on but a user who is neither creator, binder
        // owner nor internal admin editor, the result is false.
        return transaction.isPreparationEnabled && canEditEntity(isTransactionOwner, transaction)
    }

    /**
     * Null and non-transaction entities are never reported as completed here.
     */
    @JvmStatic
    fun isTransactionCompleted(entity: BaseObject?): Boolean = entity is BinderTransaction && entity.isCompleted

    /**
     * Both branches require detailStatus 50; a SignatureFile must also be pending signature and a
     * transaction must be in progress. Null and other types return false.
     */
    @JvmStatic
    fun isSignatureInProgress(entity: BaseObject?): Boolean {
        if (null == entity) {
            return false
        }
        if (entity is SignatureFile) {
            return entity.isPendingSignature && entity.detailStatus == 50
        }
        if (entity is BinderTransaction &&
            entity.isInProgress &&
            entity.detailStatus == 50
        ) {
            return true
        }
        return false
    }

    /**
     * Returns true when no variable referenced by the form text is found unresolved.
     */
    @JvmStatic
    fun areFormVariablesResolved(entity: BaseObject?): Boolean {
        // Only type-40 transactions with form text are checked; every other entity, and one
        // without text, returns false. A variable that fetchVariableForStep cannot find counts as
        // resolved, and text with no variable names returns true because all over an empty list is
        // true.
        if (entity is BinderTransaction && entity.type == 40) {
            // customData is parsed only when present; a null value short-circuits to a null text.
            val text = entity.customData?.let { FeedInfo.parse(it) }?.content?.text
            if (text != null) {
                return DdrUtil.extractVariableNames(text).all {
                    val variable = DdrUtil.fetchVariableForStep(it, entity.workflowStep)
                    variable == null || variable.isResolved
                }
            }
        }
        return false
    }

    /**
     * Routes a chosen step type to its creation screen after loading the extras with the current
     * step, the binder id and the position the new step takes. The listed types open the content
     * library whenever it is enabled and the user is internal; otherwise each maps to a
     * transaction type for NewActionActivity, e.g. 31 opens a type-40 transaction and 73 a type-78
     * transaction with JumioApi. Types 20 and 50 have no direct screen and only log; types outside
     * all branches do nothing.
     */
    @JvmStatic
    fun openStepByType(
        context: Context,
        extras: Bundle,
        step: WorkflowStep,
        selectedType: Int,
        newPosition: Int
    ) {
        val current = WorkflowStepVO()
        current.copyFrom(step)
        // The passed bundle is changed in place, so the caller's extras also hold these keys
        // afterwards.
        extras.putParcelable("WorkflowStepVO", ParcelUtil.wrap(current))
        extras.putString("binder_id", step.objectId)
        extras.putInt("step_position", newPosition)
        when (selectedType) {
            20, 50, 60, 30, 31, 40, 41, 73, 74 -> {
                if (MepCoreManager.getInstance().aclManager.isContentLibraryEnabled &&
                    MyProfileInteractorImpl.getInstance().currentUser.isInternalUser
                ) {
                    openContentLibrary(context, extras)
                } else if (selectedType == 60) {
                    openNewTodo(context, step, newPosition)
                } else if (selectedType == 40) {
                    openNewTransaction(context, step, 10, newPosition)
                } else if (selectedType == 74) {
                    openNewTransaction(context, step, 79, newPosition)
                } else if (selectedType == 41) {
                    openNewTransaction(context, step, 20, newPosition)
                } else if (selectedType == 30) {
                    openNewTransaction(context, step, 30, newPosition)
                } else if (selectedType == 31) {
                    openNewTransaction(context, step, 40, newPosition)
                } else if (selectedType == 73) {
                    openNewTransaction(
                        context,
                        step,
                        78,
                        newPosition,
                        JumioApi::class.java
                    )
                } else {
                    Log.w(
                        "WorkflowFragment",
                        "onNextClick: the selected type is not recognized!"
                    )
                }
            }

            // DocuSign and milestone steps never go through the content library, even when it is
            // enabled.
            70 -> openDocuSign(context, extras)
            1000 -> openNewMilestone(context, step, newPosition)
        }
    }

    /**
     * Opens the content library for types 20 and 50 when it is enabled and the user is internal,
     * returning true only then. With the library disabled it shows the archived alert when
     * isPrepare is set, else the completed alert, and returns false; an external user with the
     * library on, or any other type, gets nothing and false. reassignAction, when given, receives
     * the open call as a lambda and decides when to run it.
     */
    @JvmStatic
    fun prepareNextStep(
        context: Context,
        extras: Bundle,
        step: WorkflowStep,
        selectedType: Int,
        isPrepare: Boolean,
        reassignAction: ((() -> Unit) -> Unit)? = null
    ): Boolean {
        val current = WorkflowStepVO()
        current.copyFrom(step)
        extras.putString("workflow_binder_id", step.objectId)
        extras.putString("workflow_step_id", step.id)
        extras.putString("binder_id", step.objectId)
        // The transaction VO is added only when the base object is a transaction, so screens
        // reading BinderTransactionVO must handle its absence.
        if (step.baseObject is BinderTransaction) {
            val vo = BinderTransactionVO()
            vo.copyFrom(step.baseObject as BinderTransaction)
            extras.putParcelable("BinderTransactionVO", ParcelUtil.wrap(vo))
        }
        extras.putInt("arg_action_type", selectedType)

        when (selectedType) {
            20, 50 -> {
                if (MepCoreManager.getInstance().aclManager.isContentLibraryEnabled) {
                    if (MyProfileInteractorImpl.getInstance().currentUser.isInternalUser) {
                        if (null != reassignAction) {
                            reassignAction { openContentLibrary(context, extras) }
                        } else {
                            openContentLibrary(context, extras)
                        }
                        return true
                    }
                } else if (isPrepare) {
                    showFlowArchivedAlert(context, null)
                } else {
                    showFlowCompletedAlert(context, null)
                }
            }
        }
        return false
    }

    /**
     * Copies the extras into a fresh bundle, so the fragment gets its own top-level entries rather
     * than the caller's bundle object.
     */
    private fun openContentLibrary(context: Context, extras: Bundle) {
        Log.d("WorkflowFragment", "jumpToContentLibrary: ")
        val args = Bundle()
        args.putAll(extras)
        FragmentNavigator.startFragmentByName(
            context,
            MXStackActivity::class.java,
            ContentLibraryListFragment2::class.java.name, args,
            ContentLibraryListFragment2::class.java.name
        )
    }

    /**
     * Starts NewActionActivity for the step's binder with action type 200, the step and the insert
     * position; showActionCompletedAlert labels that same 200 with the To-Do string.
     */
    @JvmStatic
    fun openNewTodo(context: Context, step: WorkflowStep, newPosition: Int) {
        Log.d(TAG, "newTodo: ")
        context.startActivity(
            NewActionActivity.createIntent(
                context,
                step.objectId,
                200,
                step,
                newPosition
            )
        )
    }

    /**
     * newPosition defaults to 100 and serviceType to null; within this object only type 73 in
     * openStepByType passes a service class.
     */
    @JvmStatic
    fun openNewTransaction(
        context: Context, step: WorkflowStep, transactionType: Int,
        newPosition: Int = 100, serviceType: Class<out ServiceType>? = null
    ) {
        Log.d(TAG, "newTransaction: transactionType=$transactionType")
        context.startActivity(
            NewActionActivity.createIntent(
                context,
                step.objectId,
                transactionType,
                step,
                newPosition,
                serviceType
            )
        )
    }

    /**
     * Reads the binder id back out of the extras, so callers must set binder_id first, as
     * openStepByType does before calling.
     */
    private fun openDocuSign(context: Context, extras: Bundle) {
        val args = Bundle()
        args.putAll(extras)
        context.startActivity(
            DSActivity.createIntent(
                context,
                args,
                extras.getString("binder_id")
            )
        )
    }

    /**
     * Builds its own bundle instead of reusing caller extras: destination binder, action type 220,
     * the wrapped current step and the new position, then opens WorkflowStepEditFragment inside a
     * stack activity.
     */
    @JvmStatic
    fun openNewMilestone(context: Context, step: WorkflowStep, newPosition: Int) {
        Log.d(TAG, "newMilestone: ")
        val extras = Bundle()
        extras.putString("dest_binder_id", step.objectId)
        extras.putInt("action_type", 220)
        val current = WorkflowStepVO()
        current.copyFrom(step)
        extras.putParcelable("current_step", ParcelUtil.wrap(current))
        extras.putInt("new_step_position", newPosition)
        FragmentNavigator.startFragment(
            context, MXStackActivity::class.java,
            WorkflowStepEditFragment::class.java, extras
        )
    }

    /**
     * The message is formatted with the given type text, and the OK button only closes the dialog.
     */
    @JvmStatic
    fun showUnableToRemoveAlert(ctx: Context, type: String) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.unable_to_remove_title)
            .setMessage(ctx.getString(R.string.unable_to_remove_message, type))
            .setPositiveButton(R.string.OK, null).show()
    }

    @JvmStatic
    fun showAlert(ctx: Context, message: String) {
        MaterialAlertDialogBuilder(ctx)
            .setMessage(message)
            .setPositiveButton(R.string.OK, null).show()
    }

    /**
     * Chooses wording from two flags: isMarkAsCompleted selects the mark-as-completed title and
     * message, otherwise the complete-action pair, and a flow step that is not being marked
     * completed swaps in the flow-step message. Example: isFlowStep true and isMarkAsCompleted
     * false give complete_action_title with complete_flow_step_message. The dialog cannot be
     * cancelled, so it closes only through OK, which runs listener.
     */
    @JvmStatic
    fun showMarkCompletedPrompt(
        ctx: Context, isFlowStep: Boolean,
        type: String, isMarkAsCompleted: Boolean, listener: DialogInterface.OnClickListener
    ) {
        val title = if (isMarkAsCompleted) ctx.getString(
            R.string.mark_as_completed_title,
            type
        ) else ctx.getString(R.string.complete_action_title, type)
        var message = if (isMarkAsCompleted) R.string.mark_as_completed_message else R.string.complete_action_message
        if (isFlowStep && !isMarkAsCompleted) {
            message = R.string.complete_flow_step_message
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.OK, listener).show()
    }

    /**
     * Non-cancelable, so onDismiss runs only when OK is pressed; a null callback just closes the
     * dialog.
     */
    @JvmStatic
    fun showReassignAlert(context: Context, onDismiss: (() -> Unit)?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.reassign_alert_title))
            .setMessage(R.string.reassign_alert_message)
            .setCancelable(false)
            .setPositiveButton(
                R.string.OK
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Same pattern as the reassign alert: the user must press OK, and only then does onDismiss
     * run.
     */
    @JvmStatic
    fun showCannotDeleteAlert(context: Context, onDismiss: (() -> Unit)?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.cannot_delete_title)
            .setMessage(R.string.cannot_delete_message)
            .setCancelable(false)
            .setPositiveButton(
                R.string.OK
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Returned so the caller can hold or dismiss the dialog; handleEditingStatus shows it when the
     * flow is deleted or the flow or step can no longer be found.
     */
    private fun showFlowDeletedAlert(context: Context, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.flow_unavailable_title)
            .setCancelable(false)
            .setMessage(context.getString(R.string.flow_deleted_message))
            .setPositiveButton(
                context.getString(R.string.OK)
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Shown by prepareNextStep when the content library is off and the step is not being prepared;
     * onDismiss runs on OK.
     */
    @JvmStatic
    fun showFlowCompletedAlert(context: Context, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.flow_completed_title)
            .setCancelable(false)
            .setMessage(context.getString(R.string.flow_completed_message))
            .setPositiveButton(
                context.getString(R.string.OK)
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * The prepare-mode counterpart of showFlowCompletedAlert, sharing its title with the
     * deleted-flow alert but with the archived message.
     */
    @JvmStatic
    fun showFlowArchivedAlert(context: Context, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.flow_unavailable_title)
            .setCancelable(false)
            .setMessage(context.getString(R.string.flow_archived_message))
            .setPositiveButton(
                context.getString(R.string.OK)
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Uses the same step_unavailable_message as showUnableToSaveAlert under a different title, and
     * cannot be cancelled.
     */
    fun showUnableToAddStepAlert(context: Context, onDismiss: (() -> Unit)?) {
        Log.d(TAG, "showUnableToAddStepAlert: ")
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.unable_to_add_step)
            .setCancelable(false)
            .setMessage(R.string.step_unavailable_message)
            .setPositiveButton(
                context.getString(R.string.OK)
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Formats the message with the current and the maximum step counts, in that order.
     */
    @JvmStatic
    fun showStepLimitAlert(
        context: Context, actualStepsCount: Int, maxStepsCount: Int,
        onDismiss: (() -> Unit)?
    ) {
        Log.d(TAG, "showStepLimitReachedAlert: ")
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.step_limit_reached_title)
            .setCancelable(false)
            .setMessage(context.getString(R.string.step_limit_reached_message, actualStepsCount, maxStepsCount))
            .setPositiveButton(
                context.getString(R.string.OK)
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Turns the reassign picker's result into a user and makes sure that user is in the binder
     * before reporting it. Anything but RESULT_OK with data returns without calling back. The
     * extras tell whether the pick came from the board's members and whether through a team.
     */
    @JvmStatic
    fun handleReassignResult(
        result: ActivityResult, binderId: String,
        callback: ResultCallback<User>
    ) {
        if (result.resultCode != Activity.RESULT_OK || null == result.data) {
            return
        }

        val data = result.data!!
        // The contact extra must be present and its userObject must be a User; a missing extra
        // throws through !! and another type fails the cast.
        val user = (data.getParcelableExtra<Parcelable>("contact")!! as ContactInfo<*>).userObject as User
        val isBoardMember = data.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember = data.getBooleanExtra("is_team_board_member", false)
        // An invite is sent only for non-role users who are outside the board or board members
        // reached through a team, and a board-member group is never invited. Example: a plain
        // board member skips the invite and completes at once; a team board member is invited with
        // all three flags true; an outside user is invited with them false.
        if ((if (isBoardMember && user is BoardUser) !user.isGroupType else true) &&
            user !is WorkflowRole && (!isBoardMember || isTeamBoardMember)
        ) {
            BinderController(
                Board(binderId)
            ).inviteUsers(
                listOf(user.userId),
                isBoardMember, isBoardMember, isBoardMember, object : ResultCallback<Void?> {
                    override fun onCompleted(response: Void?) {
                        callback.onCompleted(user)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        // A failed invite for a team board member is still reported as success
                        // with the user; any other failure goes to the caller's onError.
                        if (isTeamBoardMember) {
                            Log.d(
                                TAG,
                                "onError: ignore invite failure, user={}",
                                user
                            )
                            callback.onCompleted(user)
                        } else {
                            callback.onError(errorCode, message)
                        }
                    }
                })
        } else {
            callback.onCompleted(user)
        }
    }

    /**
     * handleReassignResult for callers that apply the picked assignee themselves: [apply] gets the
     * assignee once it is in the binder, with a callback that logs a failure of that change.
     */
    @JvmStatic
    fun handleReassignResult(
        result: ActivityResult, binderId: String,
        apply: (BaseObject, Callback<Void>) -> Unit
    ) {
        // A null user stops here without calling apply; errors from the invite and from apply are
        // only logged and never reach the caller.
        handleReassignResult(result, binderId, object : ResultCallback<User> {
            override fun onCompleted(response: User?) {
                if (response == null) {
                    return
                }
                apply(response, object : Callback<Void> {
                    override fun onError(errorCode: Int, message: String?) {
                        Log.w(TAG, "handleReassignResult: errorCode={}, message={}", errorCode, message)
                    }
                })
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.w(TAG, "handleReassignResult: invite failed, errorCode={}, message={}", errorCode, message)
            }
        })
    }

    /**
     * Create the reassign intent *without* signature support.
     */
    @JvmStatic
    fun createReassignIntentWithoutSignature(
        activity: Context,
        binderId: String,
        currentAssignee: User?,
        isRoleSupport: Boolean,
        isRoleEnable: Boolean,
        isShowTeam: Boolean,
        existUserIds: ArrayList<String>? = null,
        showInternalOnly: Boolean = false
    ): Intent {
        // Forwards with isFromSignature fixed to false; the optional arguments keep the defaults
        // declared above.
        return createReassignIntent(
            activity,
            binderId,
            currentAssignee,
            /* isFromSignature = */ false,
            isRoleSupport,
            isRoleEnable,
            isShowTeam,
            existUserIds,
            showInternalOnly
        )
    }

    /**
     * Builds the ReassignMemberActivity intent with invite type 28 and the picker options as
     * extras, wrapping a Board created from the id alone. The signature flag, the current assignee
     * id and the existing-id list are added only when set, so the receiver sees them absent rather
     * than false or null.
     */
    @JvmStatic
    fun createReassignIntent(
        activity: Context,
        binderId: String,
        currentAssignee: User?,
        isFromSignature: Boolean,
        isRoleSupport: Boolean,
        isRoleEnable: Boolean,
        isShowTeam: Boolean,
        existUserIds: ArrayList<String>?,
        showInternalOnly: Boolean
    ): Intent {
        val binder = Board(binderId)
        val intent = Intent(activity, ReassignMemberActivity::class.java)
        val args = Bundle().apply {
            putInt("invite_type", 28)
            if (isFromSignature) {
                putBoolean("arg_is_from_signature", true)
            }
            if (currentAssignee != null) {
                // A group board user is identified by its group id, any other user by its user id.
                val assigneeId =
                    if (currentAssignee is BoardUser && currentAssignee.isGroupType)
                        currentAssignee.groupId
                    else
                        currentAssignee.userId
                putString("current_assignee_user_id", assigneeId)
            }
            putParcelable("BinderObjectVO", ParcelUtil.wrap(BinderObjectVO.from(binder)))
            putBoolean("is_role_support", isRoleSupport)
            putBoolean("is_role_enable", isRoleEnable)
            putBoolean("is_show_team", isShowTeam)
            putBoolean("arg_is_show_internal_only", showInternalOnly)
            if (existUserIds != null) {
                putStringArrayList("arg_exist_user_ids", existUserIds)
            }
        }
        intent.putExtras(args)
        return intent
    }

    /**
     * check and invite the user if user is not in the binder.
     */
    @JvmStatic
    fun inviteUserIfNeeded(binderObject: Board, inviteUserId: String) {
        // Users not found in the binder and board users that came from a team are both invited;
        // the invite has all three flags false, success does nothing and failure is only logged.
        val bu = binderObject.findBoardUser(inviteUserId)
        if (null == bu || bu.isFromTeam) {
            // invite the user if it's not in the binder
            BinderController(binderObject).inviteUsers(
                listOf(inviteUserId),
                false, false, false,
                object : ResultCallback<Void?> {
                    override fun onCompleted(response: Void?) {
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.d(TAG, "onError: ignore invite failure, message={}", message)
                    }
                })
        }
    }

    /**
     * Checks a step being edited against its latest status and, when it can no longer be saved,
     * shows one non-cancelable alert and returns true; onDismiss runs when OK is pressed. A
     * deleted step gets the unable-to-save alert; a completed, canceled or marked-completed step
     * gets the step-changed message naming its type label, which is empty for types
     * getStepTypeLabel does not list. Otherwise nothing is shown and it returns false.
     */
    fun checkEditingStatus(
        context: Context,
        step: WorkflowStep,
        stepType: Int,
        onDismiss: () -> Unit
    ): Boolean {
        // The checker is given a new empty transaction, and only its step results are read below.
        val statusInfo = ActionStatusChecker(BinderTransaction(), step)
        if (statusInfo.isStepDeleted) {
            showUnableToSaveAlert(context) { onDismiss.invoke() }
        } else if (statusInfo.isStepCompleted || statusInfo.isStepCanceled || statusInfo.isStepMarkedCompleted) {
            val title =
                context.getString(R.string.unable_to_save_changes)
            val message2: String = context.getString(R.string.step_changed_message, getStepTypeLabel(stepType))
            MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message2)
                .setPositiveButton(
                    context.getString(R.string.OK),
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> onDismiss.invoke() }
                ).show()
        } else {
            Log.d(TAG, "checkEditingStatus: ignore!")
            return false
        }
        return true
    }

    /**
     * Acts only for a template-mode view model whose workflow info does not ask to ignore status,
     * and then requires a non-null template. With a current step a completed step blocks the
     * delete; without one a deleted action does. Either way the alert uses the action type, source
     * name and target name, and the method returns true; otherwise it returns false.
     */
    fun checkDeletingStatus(
        context: Context,
        viewModel: ActionViewModel<*>,
        onDismiss: () -> Unit
    ): Boolean {
        if (viewModel.isTemplateMode && !viewModel.workflowInfo.ignoreStatus) {
            val statusInfo = ActionStatusChecker(viewModel.template!!, viewModel.currentStep)
            if (viewModel.currentStep != null) {
                if (statusInfo.isStepCompleted) {
                    val actionType = viewModel.workflowInfo.actionType
                    val actionState = viewModel.sourceName
                    val requestName = viewModel.targetName
                    // hasWorkflowStep is passed as skipped, so a step-bound action gets
                    // step_skipped_message instead of step_changed_message.
                    showActionCompletedAlert(
                        context,
                        actionType,
                        actionState,
                        requestName,
                        viewModel.hasWorkflowStep(),
                        false,
                        viewModel.template as? BinderTransaction
                    ) {
                        onDismiss.invoke()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkDeletingStatus: ignore!")
                }
            } else {
                if (statusInfo.isActionDeleted) {
                    val actionType = viewModel.workflowInfo.actionType
                    val actionState = viewModel.sourceName
                    val requestName = viewModel.targetName
                    showActionCompletedAlert(
                        context,
                        actionType,
                        actionState,
                        requestName,
                        false,
                        false,
                        viewModel.template as? BinderTransaction
                    ) {
                        onDismiss.invoke()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkDeletingStatus: ignore!")
                }
            }
        }
        return false
    }

    /**
     * Runs up to two checks and stops at the first alert. First, a dirty view model with a current
     * step is tested for a deleted or missing flow or step, using the template or, when that is
     * null, the original draft, which must then exist. Second, in template mode without
     * ignoreStatus, the step or action state picks the unable-to-save, changed, skipped or
     * mark-as-completed alert. Returns true exactly when an alert was shown.
     */
    fun handleEditingStatus(
        context: Context,
        viewModel: ActionViewModel<*>,
        onDismiss: () -> Unit
    ): Boolean {
        if (viewModel.isDirty && viewModel.currentStep != null) {
            val statusInfo = ActionStatusChecker(
                viewModel.template ?: viewModel.originalDraft!!,
                viewModel.currentStep
            )
            // A deleted flow, a flow the checker cannot find and a step it cannot find all lead to
            // the same flow-deleted alert.
            if (statusInfo.isFlowDeleted || !statusInfo.isFlowFound || !statusInfo.isStepFound) {
                showFlowDeletedAlert(context) { onDismiss.invoke() }
                return true
            }
        }
        if (viewModel.isTemplateMode && !viewModel.workflowInfo.ignoreStatus) {
            val statusInfo = ActionStatusChecker(viewModel.template!!, viewModel.currentStep)
            if (viewModel.currentStep != null) {
                if (statusInfo.isStepDeleted) {
                    showUnableToSaveAlert(context) { onDismiss.invoke() }
                    return true
                }
                // Completed and canceled steps share one alert whose wording depends on
                // hasWorkflowStep as the skipped flag.
                if (statusInfo.isStepCompleted || statusInfo.isStepCanceled) {
                    val actionType = viewModel.workflowInfo.actionType
                    val actionState = viewModel.sourceName
                    val requestName = viewModel.targetName
                    showActionCompletedAlert(
                        context,
                        actionType,
                        actionState,
                        requestName,
                        viewModel.hasWorkflowStep(),
                        false,
                        viewModel.template as? BinderTransaction
                    ) {
                        onDismiss.invoke()
                    }
                    return true
                } else if (statusInfo.isStepMarkedCompleted) {
                    val actionType = viewModel.workflowInfo.actionType
                    val actionState = viewModel.sourceName
                    val requestName = viewModel.targetName
                    showActionCompletedAlert(
                        context,
                        actionType,
                        actionState,
                        requestName,
                        false,
                        isSignatureInProgress(viewModel.template),
                        viewModel.template as? BinderTransaction
                    ) {
                        onDismiss.invoke()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkEditingStatus: ignore!")
                }
            } else {
                // Without a current step, a completed action passes a null integration name, so
                // the alert names it from the transaction or from type and subtype alone; a
                // deleted action passes the target name.
                if (statusInfo.isActionCompleted) {
                    val actionType = viewModel.workflowInfo.actionType
                    val actionState = viewModel.sourceName
                    showActionCompletedAlert(
                        context,
                        actionType,
                        actionState,
                        null,
                        false,
                        false,
                        viewModel.template as? BinderTransaction
                    ) {
                        onDismiss.invoke()
                    }
                    return true
                } else if (statusInfo.isActionDeleted) {
                    val actionType = viewModel.workflowInfo.actionType
                    val actionState = viewModel.sourceName
                    val requestName = viewModel.targetName
                    showActionCompletedAlert(
                        context,
                        actionType,
                        actionState,
                        requestName,
                        false,
                        false,
                        viewModel.template as? BinderTransaction
                    ) {
                        onDismiss.invoke()
                    }
                    return true
                } else {
                    Log.d(TAG, "checkEditingStatus: ignore!")
                }
            }
        }
        return false
    }

    /**
     * Adds entries only for signature files with status 20 or 15. With status 15 and preparation
     * enabled the editor is flagged as preparer; then every signee who has not submitted gets an
     * entry keyed by group id when that is non-empty, else by user id, and a signee with neither
     * is skipped. Existing entries keep their flags, so a preparer who is also a signee stays
     * marked as preparer.
     */
    private fun addSignatureStatus(statuses: MutableMap<String, ParticipantInfo>, signature: SignatureFile) {
        if (signature.status != 20 && signature.status != 15) {
            return
        }
        if (signature.status == 15 && signature.isPreparationEnabled) {
            val editor = signature.editor
            if (null != editor) {
                val id = editor.identifier
                val info = statuses[id] ?: ParticipantInfo(id)
                info.isPreparer = true
                statuses[id] = info
            }
        }
        for (sig in signature.orderedSigneesToSign) {
            if (sig.isSubmitted) {
                continue
            }
            val signee = sig.actor
            val groupId = signee.groupId
            val userId = if (groupId != null && groupId.isNotEmpty()) signee.groupId else signee.userId
            if (null == userId) {
                continue
            }
            statuses[userId] = statuses[userId] ?: ParticipantInfo(userId)
        }
    }

    @JvmStatic
    fun isActionRequired(baseObject: BaseObject?): Boolean {
        if (null == baseObject) {
            Log.w(TAG, " actionYourTurn baseObject: is null")
            return false
        }
        if (baseObject is BinderTransaction) {
            // && binds tighter than ||, so the sequence check alone is enough, while the three
            // preparation conditions must all hold together.
            if (TransactionStepHelper.isSequenceComplete(baseObject) ||
                baseObject.isPreparationEnabled &&
                StepViews.isCurrentUser(baseObject.editor) &&
                baseObject.status == 5
            ) {
                return true
            }
        } else if (baseObject is SignatureFile) {
            if (FileUtil.isCurrentSignee(baseObject.signee) ||
                baseObject.isPreparationEnabled &&
                StepViews.isCurrentUser(baseObject.editor) &&
                baseObject.status == 15
            ) {
                return true
            }
        } else if (baseObject is BinderTodo) {
            return StepViews.isCurrentUser(baseObject.assignee)
        }
        return false
    }

    /**
     * Skips completed transactions. With status 5 or lower and preparation enabled the editor is
     * flagged as preparer. Each incomplete step then ensures an entry for its assignee with a flag
     * by transaction type: type 10 flags approvers only for steps marked isApprover, 75 flags
     * DocuSign signers and 78 integration assignees. Example: an incomplete step of a type-20
     * transaction adds its assignee with no flag.
     */
    private fun addTransactionStatus(
        statuses: MutableMap<String, ParticipantInfo>,
        transaction: BinderTransaction
    ) {
        // ignore the transaction if it's completed
        if (transaction.isCompleted) {
            return
        }
        // for prepare flow transaction
        if (transaction.status <= 5 && transaction.isPreparationEnabled) {
            val editor = transaction.editor
            if (null != editor) {
                val id = editor.identifier
                val info = statuses[id] ?: ParticipantInfo(id)
                info.isPreparer = true
                statuses[id] = info
            }
        }
        for (to in transaction.steps) {
            if (to.isCompleted) {
                continue
            }
            val id = to.assignee.identifier
            val info = statuses[id] ?: ParticipantInfo(id)
            when (transaction.type) {
                10 -> {
                    if (to.isApprover) {
                        info.isApprover = true
                    }
                }

                75 -> info.isDocuSignSigner = true
                78 -> info.isIntegrationAssignee = true
                else -> {}
            }
            statuses[id] = info
        }
    }

    /**
     * Only an incomplete to-do whose assignee has an identifier adds an entry, and an existing
     * entry for that id is left untouched.
     */
    private fun addToDoStatus(
        statuses: MutableMap<String, ParticipantInfo>,
        todo: BinderTodo
    ) {
        if (todo.isCompleted) {
            return
        }

        val u = todo.assignee
        if (null != u) {
            val userId = u.identifier
            if (null != userId) {
                statuses[userId] = statuses[userId] ?: ParticipantInfo(userId)
            }
        }
    }

    /**
     * Builds the map for boards that getAssigneeStatusMap does not send to the step path: to-dos
     * first, then signature files, then transactions, all read through one BinderController. The
     * LinkedHashMap keeps first-seen order, so to-do assignees come first.
     */
    private fun collectTodoStatusMap(binderObject: Board): MutableMap<String, ParticipantInfo> {
        val statuses: MutableMap<String, ParticipantInfo> = LinkedHashMap<String, ParticipantInfo>()
        val interactor = BinderController(binderObject)
        // The retrieve calls return lists directly, so the map is complete once the last loop
        // ends.
        val todoList: List<BinderTodo> = interactor.retrieveTodos()
        for (todo in todoList) {
            addToDoStatus(statuses, todo)
        }
        val sigList: List<SignatureFile> = interactor.retrieveSignatureFiles()
        for (signatureFile in sigList) {
            addSignatureStatus(statuses, signatureFile)
        }
        val tranList: List<BinderTransaction> = interactor.retrieveTransactions()
        for (transaction in tranList) {
            addTransactionStatus(statuses, transaction)
        }
        return statuses
    }

    /**
     * Builds the map from the board's latest workflow, or returns it empty when there is none. A
     * template workflow adds every step, preparers included. Otherwise a step below status 10 adds
     * its assignees and flags its editor as preparer only below status 6, a step at exactly status
     * 10 goes through its base object's own helper, and higher statuses add nothing. Example: a
     * step with status 8 adds its assignees but not its editor.
     */
    private fun collectStepStatusMap(binderObject: Board): MutableMap<String, ParticipantInfo> {
        val statuses: MutableMap<String, ParticipantInfo> = LinkedHashMap<String, ParticipantInfo>()
        val workflow = binderObject.latestWorkflow
        if (null == workflow) {
            return statuses
        }
        if (workflow.isTemplate) {
            for (step in workflow.steps) {
                addStepStatus(statuses, step)
            }
        } else {
            for (step in workflow.steps) {
                if (step.status < 10) {
                    addStepStatus(statuses, step, step.status < 6)
                } else if (step.status == 10) {
                    val baseObject = step.baseObject
                    if (baseObject is BinderTodo) {
                        addToDoStatus(statuses, baseObject)
                    } else if (baseObject is SignatureFile) {
                        addSignatureStatus(statuses, baseObject)
                    } else if (baseObject is BinderTransaction) {
                        addTransactionStatus(statuses, baseObject)
                    }
                }
            }
        }
        return statuses
    }

    /**
     * Uses the step-based map when isTypeOne or isTypeTwoHundred holds for the board and the
     * object-based map otherwise; the map is mutable underneath but returned as read-only.
     */
    @JvmStatic
    fun getAssigneeStatusMap(binderObject: Board): Map<String, ParticipantInfo> {
        return if (binderObject.isTypeOne || binderObject.isTypeTwoHundred) {
            collectStepStatusMap(binderObject)
        } else {
            collectTodoStatusMap(binderObject)
        }
    }

    /**
     * Reports through the callback whether userObject may be assigned, or shows the cannot-assign
     * alert instead of calling back. For an org admin any other user passes at once, and assigning
     * themself needs the self-assign ACL. Other users search group members by the candidate's id
     * and allow the assignment only when the matching member role is assignable. If no returned
     * member matches the id, neither the callback nor the alert runs; a search error goes to
     * onError.
     */
    @JvmStatic
    fun checkAssigneeEligibility(context: Context, userObject: User, callback: ResultCallback<Boolean>) {
        val currentUser = MyProfileInteractorImpl.getInstance().currentUser
        if (!currentUser.isOrgAdmin) {
            // The search takes a list of ids, here holding only the candidate's.
            val refs = ArrayList<String>()
            refs.add(userObject.userId)
            BizGroupInteractorImpl().searchGroupMembers2(refs, object : ResultCallback<List<GroupMember>> {
                override fun onCompleted(response: List<GroupMember>?) {
                    if (null != response) {
                        for (groupMember in response) {
                            if (userObject.userId == groupMember.userId) {
                                // The member role found is written onto the passed user object
                                // before the check, so the caller's object changes too.
                                userObject.memberRole = groupMember.memberRole
                                val member =
                                    userObject.memberRole
                                var canAssign = true
                                val isAssignable = member != null && member.isAssignable
                                if (currentUser.isOrgAdmin && userObject.isSignedInUser) {
                                    canAssign =
                                        MepCoreManager.getInstance().aclManager.isSelfAssignEnabled
                                } else if (!currentUser.isOrgAdmin) {
                                    canAssign = isAssignable
                                }
                                if (canAssign) {
                                    callback.onCompleted(canAssign)
                                } else {
                                    showCannotReassignAlert(context)
                                }
                            }
                        }
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback.onError(errorCode, message)
                }
            })
        } else {
            // Org admins skip the member search entirely.
            if (userObject.isSignedInUser) {
                if (MepCoreManager.getInstance().aclManager.isSelfAssignEnabled) {
                    callback.onCompleted(true)
                } else {
                    showCannotReassignAlert(context)
                }
            } else {
                callback.onCompleted(true)
            }
        }
    }

    /**
     * OK sits on the negative button and only closes the dialog; the caller's callback is not
     * invoked.
     */
    private fun showCannotReassignAlert(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.unable_to_assign_title)
            .setMessage(R.string.unable_to_assign_message)
            .setNegativeButton(R.string.OK, null)
            .show()
    }

    /**
     * Returns a drawable resource: fixed icons for types 10, 20, 30, 50, 75 and 77, and for any
     * other type the icon ActionTypeFactory gives for type and subtype. These are transaction
     * types, numbered apart from getStepDrawableRes: 50 gives the form icon here but the e-sign
     * icon there.
     */
    @JvmStatic
    fun getActionTitleRes(type: Int, subType: String? = ""): Int {
        when (type) {
            10 -> return R.drawable.ic_action_approval
            20 -> return R.drawable.ic_action_acknowledgement
            30 -> return R.drawable.ic_action_file_request
            50 -> return R.drawable.ic_action_form
            75 -> return R.drawable.ic_action_docusign
            77 -> return R.drawable.ic_action_web_app
            else ->
                return ActionTypeFactory.ofType(type).getIconInfo(subType).iconRes
        }
    }

    @JvmStatic
    fun getTransactionTitleRes(transaction: BinderTransaction): Int {
        return getActionTitleRes(transaction.type, transaction.subType)
    }

    /**
     * Name for a transaction type: fixed strings for 10, 20, 30, 50, 75 and 77; otherwise a
     * non-empty integrationName wins, and only then the ActionTypeFactory display info, typeName
     * or shortName by useAppName. Example: type 78 with a null integrationName and useAppName
     * false returns the factory's shortName.
     */
    @JvmStatic
    fun getIntegrationName(
        type: Int, subType: String?, useAppName: Boolean = true,
        integrationName: String? = null
    ): String {
        when (type) {
            10 -> return AppContext.getString(R.string.Approval)
            20 -> return AppContext.getString(R.string.Acknowledgement)
            30 -> return AppContext.getString(R.string.File_Request)
            50 -> return AppContext.getString(R.string.Form)
            75 -> return AppContext.getString(R.string.DocuSign)
            77 -> return AppContext.getString(R.string.Launch_Web_App)
            else -> {
                if (!TextUtils.isEmpty(integrationName)) {
                    // TextUtils.isEmpty treats null and empty alike, so the !! is reached only
                    // with a non-empty value.
                    return integrationName!!
                }
                return if (useAppName) {
                    ActionTypeFactory.ofType(type).createDisplayInfo(
                        MepClientInternal.getApplication(),
                        subType
                    ).typeName
                } else {
                    ActionTypeFactory.ofType(type).createDisplayInfo(
                        MepClientInternal.getApplication(),
                        subType
                    ).shortName
                }
            }
        }
    }

    /**
     * Type-78 transactions other than Jumio, compared ignoring case, always get the factory
     * typeName bound to the transaction, whatever useAppName says; all others go through
     * getIntegrationName with no integration name.
     */
    @JvmStatic
    fun getTransactionName(transaction: BinderTransaction, useAppName: Boolean = true): String {
        // type 78 actions other than Jumio take their name from the transaction
        if (transaction.type == 78 &&
            !"Jumio".equals(transaction.subType, ignoreCase = true)
        ) {
            return ActionTypeFactory.ofType(transaction.type).createDisplayInfo(
                MepClientInternal.getApplication(),
                transaction.subType
            ).withTxn(transaction).typeName
        }

        return getIntegrationName(transaction.type, transaction.subType, useAppName)
    }

    /**
     * Formats the confirm message with title; Cancel only closes the dialog, and listener runs on
     * the confirm button.
     */
    @JvmStatic
    fun showConfirmAlert(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.confirm_title)
            .setMessage(ctx.getString(R.string.confirm_action_message, title))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.confirm_action_button, listener).show()
    }

    /**
     * A null listener makes OK only close the dialog.
     */
    @JvmStatic
    fun showNotAvailableAlert(ctx: Context, listener: DialogInterface.OnClickListener? = null) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.not_available_title)
            .setMessage(R.string.not_available_message)
            .setPositiveButton(R.string.OK, listener).show()
    }

    /**
     * Message precedence: both flags give the client-or-team text, preparerCanNotBeClient alone
     * the client text, then a UserTeam whose isAcdType is true gets its own text, and everything
     * else, including assigneeCanNotBeTeam alone, gets the team text.
     */
    fun showAssigneeRoleAlert(
        context: Context, userOrTeam: BaseObject?,
        assigneeCanNotBeTeam: Boolean, preparerCanNotBeClient: Boolean
    ) {
        val isAutoCaseReceiver = (userOrTeam is UserTeam
                && userOrTeam.isAcdType)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.unable_to_assign_title)
            .setMessage(
                if (preparerCanNotBeClient && assigneeCanNotBeTeam) R.string.preparer_cannot_be_client_or_team
                else (if (preparerCanNotBeClient) R.string.preparer_cannot_be_client
                else (if (isAutoCaseReceiver) R.string.assignee_cannot_be_acd_team
                else R.string.assignee_cannot_be_team))
            )
            .setNegativeButton(R.string.OK, null)
            .show()
    }

    @JvmStatic
    fun showInfoAlert(ctx: Context) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.info_title)
            .setMessage(R.string.info_message)
            .setPositiveButton(R.string.OK, null).show()
    }

    /**
     * Same layout as showConfirmAlert, with the notify message and button; listener runs only on
     * the notify button.
     */
    @JvmStatic
    fun showNotifyAlert(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.confirm_title)
            .setMessage(ctx.getString(R.string.notify_confirm_message, title))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.notify_button, listener).show()
    }

    /**
     * Open an URL in a custom tab.
     */
    fun openExternalUrl(context: Context, url: String) {
        val uri = Uri.parse(url)
        val browserIntent = Intent(
            Intent.ACTION_VIEW,
            uri
        )
        // Collects the package of every activity that can view the URI; MATCH_ALL asks for all
        // matches rather than defaults only, and API 33 and later use the ResolveInfoFlags
        // overload.
        val pm = context.packageManager
        val resolveFlags = PackageManager.MATCH_ALL
        val resolvedActivityList =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) pm.queryIntentActivities(
                browserIntent,
                PackageManager.ResolveInfoFlags.of(resolveFlags.toLong())
            )
            else pm.queryIntentActivities(browserIntent, resolveFlags)
        val packageNameList: MutableList<String> =
            ArrayList(resolvedActivityList.size)
        for (resolveInfo in resolvedActivityList) {
            packageNameList.add(resolveInfo.activityInfo.packageName)
        }
        // CustomTabsClient.getPackageName picks one of those packages that supports custom tabs,
        // or returns null.
        val packageName = CustomTabsClient.getPackageName(context, packageNameList)

        // Sharing is switched off in the custom tab.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .build()
        // Without such a package the intent stays unpinned and the system resolves which app opens
        // the URL.
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName)
        }
        customTabsIntent.launchUrl(context, uri)
    }

    /**
     * Open an URL into the in app webview.
     */
    fun openInsideWebView(context: Context, url: String?) {
        // Builds a WebAppLink with identity "default" and showScreenshot 1 for BrowserActivity;
        // the url is passed on as given, null included.
        Log.d(TAG, "openInsideWebView: ")
        val linkInfo = WebAppLink()
        linkInfo.identity = "default"
        linkInfo.showScreenshot = 1
        linkInfo.url = url

        // open it with internal webview
        context.startActivity(
            BrowserActivity.createIntent(
                context, linkInfo,
                false
            )
        )
    }

    /**
     * Shows the action completed or deleted alert.
     *
     * @param actionType
     * the action type.
     * @param actionSubtype
     * the action subtype.
     * @param integrationName
     * the integration name
     * @param skipped
     * the step is skipped or not.
     * @param isMarkCompletedAlert
     * show Mark as completed alert or not.
     */
    private fun showActionCompletedAlert(
        context: Context,
        actionType: Int,
        actionSubtype: String?,
        integrationName: String? = null,
        skipped: Boolean = false,
        isMarkCompletedAlert: Boolean = false,
        transaction: BinderTransaction? = null,
        onDismiss: (() -> Unit)?
    ): AlertDialog {
        Log.d(
            TAG,
            "showActionCompletedOrDeletedAlert: actionType=" + actionType
        )
        // Name resolution: 200 and 210 use the fixed To-Do and E-Sign labels; otherwise a
        // non-draft transaction names itself through getTransactionName with short names, and a
        // draft or missing one falls back to type, subtype and integration name. Callers pass the
        // view model's sourceName as subtype and targetName as integration name.
        val actionNameRes: String
        when (actionType) {
            200 -> {
                actionNameRes = context.getString(R.string.To_Do_)
            }

            210 -> {
                actionNameRes = context.getString(R.string.E_Sign)
            }

            else -> {
                actionNameRes =
                    (if (null != transaction && !transaction.isDraft) getTransactionName(
                        transaction,
                        false
                    ) else getIntegrationName(
                        actionType,
                        actionSubtype,
                        false,
                        integrationName
                    ))
            }
        }

        // Example: isMarkCompletedAlert true for a To-Do gives the mark-as-completed title
        // formatted with the To-Do label and the fixed mark-as-completed message; false with
        // skipped true gives the unable-to-save title and step_skipped_message formatted with the
        // name.
        val title: String = if (isMarkCompletedAlert)
            context.getString(
                R.string.mark_as_completed_title,
                actionNameRes
            )
        else
            context.getString(R.string.unable_to_save_changes)

        val message: String = if (isMarkCompletedAlert)
            context.getString(R.string.mark_as_completed_message)
        else
            context.getString(if (skipped) R.string.step_skipped_message else R.string.step_changed_message, actionNameRes)
        return MaterialAlertDialogBuilder(context)
            .setTitle(title)
            .setCancelable(false)
            .setMessage(message)
            .setPositiveButton(
                context.getString(R.string.OK)
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Shown for a deleted step by both editing checks, with the same step-unavailable message as
     * showUnableToAddStepAlert.
     */
    @JvmStatic
    fun showUnableToSaveAlert(context: Context, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        return MaterialAlertDialogBuilder(context)
            .setTitle(R.string.unable_to_save_changes)
            .setCancelable(false)
            .setMessage(context.getString(R.string.step_unavailable_message))
            .setPositiveButton(
                context.getString(R.string.OK)
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * The title embeds the string behind typeResId, so it must name a string resource.
     */
    @JvmStatic
    fun showTypeUnableAlert(context: Context, typeResId: Int, onDismiss: (() -> Unit)?) {
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.type_unavailable_title, context.getString(typeResId)))
            .setMessage(R.string.type_unavailable_message)
            .setCancelable(false)
            .setPositiveButton(
                R.string.OK
            ) { dialog: DialogInterface?, which: Int -> onDismiss?.invoke() }
            .show()
    }

    /**
     * Merges one workflow step into the map. The editor is flagged as preparer only when
     * waitForEditor is set and preparation is enabled; every assignee gets an entry, flagged as
     * DocuSign signer for type 70 or integration assignee for type 73. It then reads invitee ids
     * from each outgoing link's integrations JSON, and for type 31 the meeting host and
     * participants from the transaction's custom data.
     */
    private fun addStepStatus(
        statuses: MutableMap<String, ParticipantInfo>,
        step: WorkflowStep, waitForEditor: Boolean = true
    ) {
        if (waitForEditor && step.isPreparationEnabled) {
            val editor = step.editor
            if (null != editor) {
                val id = editor.identifier
                val info = statuses[id] ?: ParticipantInfo(id)
                info.isPreparer = true
                statuses[id] = info
            }
        }

        for (u in step.assignees) {
            val id = u.identifier
            val info = statuses[id] ?: ParticipantInfo(id)
            when (step.type) {
                70 -> info.isDocuSignSigner = true
                73 -> info.isIntegrationAssignee = true
                else -> {}
            }
            statuses[id] = info
        }
        try {
            for (out in step.outgoings) {
                // Expected shape: an array of objects, each with an actions array whose entries
                // may carry data.invitees, a list of objects with an id. A missing actions or
                // invitees array throws through !!, a missing id throws in getString, and any
                // exception ends the whole outgoing scan silently while entries already added
                // stay.
                if (out.integrations.length > 0) {
                    val integrationsJSONArray = JSONArray(out.integrations)
                    for (i in 0..<integrationsJSONArray.length()) {
                        val actionsJSONArray =
                            integrationsJSONArray.getJSONObject(i).optJSONArray("actions")!!
                        for (j in 0..<actionsJSONArray.length()) {
                            val actionJSONObject = actionsJSONArray.getJSONObject(j)
                            if (actionJSONObject.has("data")) {
                                val inviteesJSONArray =
                                    actionJSONObject.optJSONObject("data")!!.optJSONArray("invitees")!!
                                for (inviteeIndex in 0..<inviteesJSONArray.length()) {
                                    val inviteeJSONObject =
                                        inviteesJSONArray.getJSONObject(inviteeIndex)
                                    val roleId = inviteeJSONObject.getString("id")
                                    // Invitees are keyed by this id in the same map as user and
                                    // group ids, so a matching key merges the invitee flag into
                                    // that entry.
                                    val info = statuses[roleId] ?: ParticipantInfo(roleId)
                                    info.isInvitee = true
                                    statuses[roleId] = info
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }

        // add meeting request host and participants
        if (step.type == 31) {
            // A type-31 step needs a transaction base object; the cast sits outside the try, so
            // another object type throws to the caller.
            val transaction = step.baseObject as BinderTransaction
            val formJsonStr = transaction.customData
            try {
                // Missing custom data is parsed as an empty JSON object; without a meetRequest
                // object the method returns here, which skips nothing else because this block
                // comes last.
                val body = JSONObject(formJsonStr ?: "{}").optJSONObject("meetRequest")
                    ?: return
                val hostObj = body.optJSONObject("host")
                if (null != hostObj) {
                    val userId = hostObj.optString("id")
                    if (userId != null) {
                        val info = statuses[userId] ?: ParticipantInfo(userId)
                        info.isMeetingHost = true
                        statuses[userId] = info
                    }
                }

                val participantsArray = body.optJSONArray("participants")
                if (null == participantsArray) {
                    return
                }

                // Null array entries are skipped; each participant id is flagged as meeting
                // participant, and a host also listed here keeps the host flag as well.
                for (index in 0 until participantsArray.length()) {
                    val participantObj = participantsArray.optJSONObject(index) ?: continue
                    val userId = participantObj.optString("id")
                    if (null == userId) {
                        continue
                    }
                    val info = statuses[userId] ?: ParticipantInfo(userId)
                    info.isMeetingParticipant = true
                    statuses[userId] = info
                }

            } catch (ignored: Exception) {
            }
        }
    }
}
