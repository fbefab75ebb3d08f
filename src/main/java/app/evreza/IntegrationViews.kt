/*
 * Gson deserialises a workflow step's awaitIntegrations JSON into IntegrationInfo, ActionResponse,
 * ActionResult and ActionData, and the companion turns that into an integration card inside a
 * LinearLayout. bindIntegration clears the layout and inflates the card only when the organization
 * has integrations enabled. It then fills the card from the first action of the first integration.
 * For the waitEvreza service the status text names the linked shadow flow step in the same
 * workflow; for other services it is the action name. Event text is styled later through a posted
 * call to renderEventContent, and the error row follows the action's result code.
 */
package app.evreza

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import core.AppContext
import app.color.ThemeColors
import app.interactor.MyProfileInteractorImpl
import app.model2.Workflow
import app.model2.WorkflowStep
import app.res.ColorRes
import app.res.LayoutRes
import app.res.Placeholders
import app.res.StringRes
import app.res.ViewIds2
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.FragmentNavigator
import ddr.DdrUtil

// ─────────────────────────────────────────────────────────────────────────────
//  IntegrationInfo — parsed from step.awaitIntegrations
//
//  The JSON is an array of integrations; only the first entry is used.
// ─────────────────────────────────────────────────────────────────────────────

class IntegrationViews {
    /**
     * Top-level element of the awaitIntegrations array; any field whose key is absent from the
     * JSON keeps its null initial value.
     */
    class IntegrationInfo {
        @SerializedName("id")
        var id: String? = null

        @SerializedName("actions")
        var actions: List<ActionResponse>? = null

        @SerializedName("site_url")
        var siteUrl: String? = null

        @SerializedName("owner_name")
        var ownerName: String? = null

        @SerializedName("owner_uid")
        var ownerUid: String? = null

        @SerializedName("created_time")
        var createdTime: String? = null

        @SerializedName("updated_time")
        var updatedTime: String? = null


    }

    /** One integration action. */
    class ActionResponse {
        @SerializedName("id")
        var id: String? = null

        @SerializedName("service")
        var service: String? = null

        @SerializedName("auth_id")
        var authId: String? = null

        @SerializedName("auth_owner")
        var authOwner: String? = null

        @SerializedName("data")
        var data: ActionData? = null

        @SerializedName("result")
        var result: ActionResult? = null

        @SerializedName("login_account")
        var loginAccount: String? = null


    }

    /**
     * The renderer treats a null code like any code other than "0", so a result without a code is
     * shown as failed.
     */
    class ActionResult {
        /** "0" = success; any other value means failure. */
        @SerializedName("code")
        var code: String? = null

        @SerializedName("display_message")
        var displayMessage: String? = null
    }

    /** The "data" block inside a single action. */
    class ActionData {
        @SerializedName("action_name")
        var actionName: String? = null

        @SerializedName("action_key")
        var actionKey: String? = null
        /**
         * Client UUID of the shadow flow step this integration waits on.
         * Used when the action's service is "waitEvreza".
         */
        @SerializedName("sfStepClientUuid")
        var sfStepClientUuid: String? = null

        @SerializedName("app_id")
        var appId: String? = null

        @SerializedName("app_name")
        var appName: String? = null

        @SerializedName("preview_desc")
        var previewDesc: String? = null

    }

    // ─────────────────────────────────────────────────────────────────────────
    //  IntegrationRenderer — builds the integration card views
    // ─────────────────────────────────────────────────────────────────────────

    internal companion object IntegrationRenderer {

        /**
         * Parse [WorkflowStep.awaitIntegrations] and return the first integration,
         * or null if the field is empty.
         */
        fun parseIntegration(step: WorkflowStep): IntegrationInfo? {
            val linkedStepData = step.awaitIntegrations
            // Non-empty text is parsed as a JSON array; an empty array gives null through
            // firstOrNull, as does an empty field through the else branch.
            if (linkedStepData.isNotEmpty()) {
                val clz = Array<IntegrationInfo>::class.java
                val integrationList = Gson().fromJson(linkedStepData, clz)
                var iter = integrationList.toList().firstOrNull()
                return iter
            } else {
                return null
            }
        }

        /**
         * Populate [rootLayout] with an integration card.
         */
        fun bindIntegration(
            rootLayout: LinearLayout,
            step: WorkflowStep
        ) {
            // Cleared first so that binding the same layout again replaces the previous card
            // instead of adding a second one; with integrations disabled the layout is left empty.
            rootLayout.removeAllViews()
            val ctx = rootLayout.context

            if (MyProfileInteractorImpl.getInstance().organization.isIntegrationEnabled()) {
                // Inflated without a parent, so layout params on the card's root in XML are not
                // applied, and addView below gives it the LinearLayout's defaults.
                val card = LayoutInflater.from(ctx).inflate(LayoutRes.integration_card, null)
                val eventTv = card.findViewById<TextView>(ViewIds2.event_tv)
                val eventTitle = card.findViewById<TextView>(ViewIds2.event_title_tv)
                val appName = card.findViewById<TextView>(ViewIds2.app_name_tv)
                val username = card.findViewById<TextView>(ViewIds2.login_account_tv)
                val previewDesc      : FlexibleRichTextView = card.findViewById(
                    ViewIds2.preview_desc_tv
                )
                val descData = card.findViewById<Group>(ViewIds2.desc_group)
                previewDesc.setTextColor(
                    ThemeColors.getViewColor(
                        previewDesc,
                        ColorRes.previewTextColor
                    )
                )
                // Content width and max width both get the screen width minus
                // FragmentNavigator.dpToPx(ctx, 56f), computed separately for each.
                previewDesc.setContentWidth(FragmentNavigator.getScreenSize(ctx).width.toInt() - FragmentNavigator.dpToPx(
                    ctx,
                    56f
                ))
                previewDesc.maxWidth = FragmentNavigator.getScreenSize(ctx).width.toInt() - FragmentNavigator.dpToPx(
                    ctx,
                    56f
                )
                val infoLay = card.findViewById<LinearLayout>(ViewIds2.info_layout)
                val errorTv = card.findViewById<TextView>(ViewIds2.error_tv)
                // The card is attached before parsing, so a step with no integration, no actions
                // or no data still shows the card with its inflated defaults.
                rootLayout.addView(card)

                val integrationInfo = parseIntegration(step)
                integrationInfo?.let {
                    // Only the first action is shown; the username and result block below run
                    // whenever that action exists, even if its data is null.
                    it.actions?.firstOrNull()?.let { action ->
                        action.data?.let { data ->
                            val sfWorkflow = Workflow(step.id, step.workflow)
                            var status = ""
                            // A waitEvreza action links to a shadow flow step by client UUID,
                            // searched only among steps whose order number is not above this
                            // step's. For example, with this step at order 3 a linked step at
                            // order 5 is not found, and the removed-event text is shown.
                            if (action.service == "waitEvreza"){
                                // sfStepClientUuid holds the client UUID of the linked shadow flow step
                                val relatedStep = sfWorkflow.sortedSteps
                                    .filter { it.orderNumber <= step.orderNumber }
                                    .find { it.clientUuid == data.sfStepClientUuid }
                                status = if (relatedStep == null) {
                                    ctx.getString(StringRes.event_has_been_removed)
                                } else {
                                    val config = EvreZaParser.parse(relatedStep.evreZaConfig)
                                    ctx.getString(StringRes.shadow_flow_name, config.name)
                                }
                                eventTitle.text = AppContext.getWaitEvreZaTitle()
                                // The description group is hidden only here; for other services it
                                // keeps its visibility from the layout.
                                descData.visibility = View.GONE
                            } else {
                                // A null action name gives an empty status string.
                                status = data.actionName ?: ""
                                eventTitle.text = data.appName
                            }

                            // Deferred through errorTv's message queue so that it runs after this
                            // binding returns, when eventTv, just added with the card, can have a
                            // measured width for renderEventContent to pass on.
                            errorTv.post {
                                renderEventContent(
                                    status,
                                    sfWorkflow,
                                    step,
                                    eventTv,
                                    ctx
                                )
                            }
                            appName.text = data.appName
                            // A null or empty preview leaves previewDesc with its inflated text.
                            // Otherwise variables are replaced using the step, the organization's
                            // highlight setting and three theme colours.
                            if (!data.previewDesc.isNullOrEmpty()) {
                                val origDesc = DdrUtil.replaceVariablesInStep(
                                    data.previewDesc,
                                    MyProfileInteractorImpl.getInstance()
                                        .organization
                                        .isVariableHighlightEnabled(),
                                    step,
                                    ThemeColors.getViewColor(
                                        previewDesc,
                                        ColorRes.previewVariableBackgroundColor
                                    ),
                                    ThemeColors.getViewColor(
                                        previewDesc,
                                        ColorRes.primaryTextColor
                                    ),
                                    ThemeColors.getViewColor(
                                        previewDesc,
                                        ColorRes.highlightedVariableColor
                                    )
                                )
                                previewDesc.setText(origDesc)
                            }
                        }

                        username.text = action.loginAccount
                        // There are three outcomes. A non-"0" code with a message shows that
                        // message, a non-"0" code without one shows the generic integration_failed
                        // text, and a null result or code "0" hides the info row. For example,
                        // code "500" with an empty displayMessage gives the generic text.
                        if (action.result != null
                            && action.result!!.code != "0"
                            && !action.result!!.displayMessage.isNullOrEmpty()
                        ) {
                            infoLay.visibility = View.VISIBLE
                            errorTv.text = action.result!!.displayMessage
                        } else if (action.result != null
                            && action.result!!.code != "0"
                        ) {
                            infoLay.visibility = View.VISIBLE
                            errorTv.text = ctx.getString(StringRes.integration_failed)

                        } else {
                            infoLay.visibility = View.GONE
                        }
                    }
                }

            }
        }

        /**
         * Styles the status text as variable spans in eventTv for the given workflow and step. It
         * passes the organization's highlight flag, four theme colours, eventTv's measured width
         * and the event content text size.
         */
        private fun renderEventContent(
            eventContent: String,
            sfWorkflow: Workflow,
            step: WorkflowStep,
            eventTv: TextView,
            ctx: Context
        ) {
            DdrUtil.applyVariableSpans(
                eventContent,
                MyProfileInteractorImpl.getInstance().organization.isVariableHighlightEnabled(),
                sfWorkflow,
                step,
                ThemeColors.getViewColor(eventTv, ColorRes.variableBackgroundColor),
                ThemeColors.getViewColor(eventTv, ColorRes.primaryTextColor),
                ThemeColors.getViewColor(eventTv, ColorRes.highlightedVariableColor),
                true,
                eventTv,
                eventTv.measuredWidth,
                ThemeColors.getViewColor(eventTv, ColorRes.editingVariableColor),
                ctx.resources.getDimension(Placeholders.event_content_text_size)
            )
        }
    }
}
