/*
 * Fills `${uuid}` and `${uuid|json}` placeholders in text with workflow variable values.
 * `parseVariables` finds the placeholders, `fetchVariable` asks the SDK client for each value, and
 * `formatValue` turns resolved values into display strings. Unresolved values are handled in one
 * of four ways: the text is blanked, the placeholder is kept, it is replaced by bracketed curtain
 * markup, or it is covered by a `VariableSpan`. The page-level entry points first look up an
 * element's page DDRs through `Analytics.session`. Their output then depends on that session's
 * `enabled` flag and `mode`.
 */
package ddr

import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.widget.TextView
import analytics.Analytics
import core.AppContext
import app.model2.BinderElement
import app.model2.BinderPage
import app.model2.PageDdr
import app.model2.Workflow
import app.model2.WorkflowStep
import app.interactor.FlowField
import app.protocol.Request
import com.belrazo.util.Log
import org.json.JSONObject
import span.VariableSpan
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class DdrUtil {
    /**
     * Placeholders must use the 8-4-4-4-12 hex form; any other `${...}` text is ignored by every
     * method here.
     */
    companion object {
        // Matches ${uuid} and ${uuid|json} placeholders
        private val variablePattern = "\\$\\{([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(\\|json)?\\}".toRegex()

        /**
         * `&` is replaced first so the ampersands added for `[`, `]`, `<` and `>` are not escaped
         * again. Brackets are escaped because the result goes inside curtain markup, whose tags
         * use brackets; for example `a[b]` becomes `a&#91;b&#93;`. Null gives "".
         */
        private fun escape(raw: String?): String {
            return raw?.replace("&", "&amp;")
                ?.replace("[", "&#91;")
                ?.replace("]", "&#93;")
                ?.replace("<", "&lt;")
                ?.replace(">", "&gt;")
                ?: ""
        }

        /**
         * Same substitution as `replaceVariables`, except unresolved placeholders stay in the
         * text. Each one is recorded in `variableValues` under its full `${...}` key so
         * `applyVariableSpans` can find it. Returns `raw` untouched when it is empty or `workflow`
         * is null.
         */
        private fun convertVariables(
            raw: String?,
            workflow: Workflow?, 
            step: WorkflowStep?,
            needConvert: Boolean,
            isClient: Boolean,
            variableValues: HashMap<String, FlowField>
        ): String? {
            if (TextUtils.isEmpty(raw) || workflow == null) return raw
            val variables = parseVariables(raw!!)
            if (variables.isEmpty()) return raw
            var result = raw
            for (variable in variables) {
                // The lookup name drops `|json`, but the replace below uses the full variable, so
                // `${uuid|json}` is still substituted.
                val formattedName = variable.replace("|json", "")
                val ddrValue = fetchVariable(formattedName, workflow, step)
                if (ddrValue == null) continue

                // A value is substituted only when resolved, and then only if conversion was asked
                // for or it is a main-flow value.
                if (ddrValue.isResolved && (needConvert || ddrValue.isMainFlowDdr)) {
                    val value = formatValue(ddrValue)
                    // Steps of type 4 get the value wrapped in curly quotes.
                    val variableValue = if (step == null || step.type != 4) value else "“$value”"
                    result = result!!.replace("\${$variable}", variableValue)
                } else {
                    // For clients one unresolved value discards the whole text, not just its
                    // placeholder.
                    if (isClient) return ""
                    variableValues["\${$variable}"] = ddrValue
                }
            }
            return result
        }

        /**
         * Protected values always render as "". Other values are formatted by their type, falling
         * back to the raw `stringValue`.
         */
        private fun formatValue(ddrValue: FlowField): String {
            if (isProtected(ddrValue)) return ""
            return when (ddrValue.type) {
                "form.Currency" -> formatCurrency(ddrValue)
                "form.PhoneNumber" -> formatPhoneNumber(ddrValue)
                "form.Address.countryCode" -> getCountryName(ddrValue)
                "form.Date" -> formatDate(ddrValue)
                else -> ddrValue.stringValue
            }
        }

        /**
         * Protected means `customData` is a JSON object with `isProtected` true. Unparsable
         * `customData` is logged and treated as unprotected.
         */
        private fun isProtected(ddrValue: FlowField): Boolean {
            try {
                if (ddrValue.customData.isNullOrEmpty()) return false
                if (JSONObject(ddrValue.customData).optBoolean("isProtected")) return true
            } catch (e: Exception) {
                e.message?.let { Log.e("DDRUtil", it) }
            }
            return false
        }

        /**
         * Shows the code's country name in the default locale's language. For example, code `DE`
         * with an English default gives `Germany`.
         */
        private fun getCountryName(ddrValue: FlowField): String {
            val countryCode = ddrValue.stringValue
            return if (countryCode == null || countryCode.isEmpty()) {
                ""
            } else {
                Locale(Locale.getDefault().language, countryCode).getDisplayCountry()
            }
        }

        /**
         * Reads `amount` from JSON such as `{"amount":"12.50"}`, giving `12.50`. A missing key
         * gives "", and non-JSON text is returned unchanged.
         */
        private fun formatCurrency(ddrValue: FlowField): String {
            return try {
                val currencyJson = JSONObject(ddrValue.stringValue)
                currencyJson.optString("amount")
            } catch (e: Exception) {
                ddrValue.stringValue
            }
        }
        /**
         * Drops the first character of `number` and appends `# ` and `phoneNumber`. For example,
         * `{"number":"+1","phoneNumber":"5551234"}` gives `1# 5551234`.
         */
        private fun formatPhoneNumber(ddrValue: FlowField): String {
            return try {
                val phoneNumberJson = JSONObject(ddrValue.stringValue)
                val num = phoneNumberJson.optString("number")
                val phoneNumber = phoneNumberJson.optString("phoneNumber")
                // `optString` yields the text `null` for a JSON null, so that counts as empty too.
                // An empty `number` makes `substring(1)` throw, which falls back to the raw value.
                if (!phoneNumber.isNullOrEmpty() && phoneNumber != "null") {
                    num.substring(1) + "# " + phoneNumber
                } else {
                    ""
                }
            } catch (e: Exception) {
                ddrValue.stringValue
            }
        }

        /**
         * The epoch-millisecond `timestamp` is formatted with the `dateFormat` pattern from
         * `customData`. `ll` maps to `MMM dd, yyyy`. Otherwise `DD` becomes `dd` (day of month,
         * not day of year), so `DD.MM.yyyy` becomes `dd.MM.yyyy`.
         */
        private fun formatDate(ddrValue: FlowField): String {
            try {
                if (ddrValue.customData.isNullOrEmpty()) return ddrValue.stringValue

                val ddrObj = JSONObject(ddrValue.stringValue)
                val timeStamp = ddrObj.optLong("timestamp")
                // A missing or zero timestamp renders as "". Bad JSON or an invalid pattern falls
                // through to the raw value.
                if (timeStamp == 0L) return ""

                val metaObj = JSONObject(ddrValue.customData)
                var metaString = metaObj.optString("dateFormat")
                val dateFormat = if (metaString == "ll") "MMM dd, yyyy" else metaString.replace("DD", "dd")
                return SimpleDateFormat(dateFormat).format(Date(timeStamp))

            } catch (e: Exception) {
                return ddrValue.stringValue
            }
        }

        /**
         * Returns null when the session does not know the element. Otherwise a page carrying the
         * element's id and binder id supplies the DDR list.
         */
        private fun getPageDdrs(elementId: String): List<PageDdr>? {
            val elementInfo = Analytics.session.findElement(elementId) ?: return null
            val element = BinderElement()
            element.objectId = elementId
            element.binderId = elementInfo.binderId
            val page = BinderPage()
            page.objectId = element.objectId
            page.binderId = element.binderId
            return page.ddrs
        }

        /**
         * Null input gives "".
         */
        @JvmStatic
        fun unescape(input: String?): String { 
            // Decodes "&amp;" last so that "&amp;lt;" becomes the literal "&lt;" rather than "<".
            // This reverses escape.
            return input?.replace("&#91;", "[")
                ?.replace("&#93;", "]")
                ?.replace("&lt;", "<")
                ?.replace("&gt;", ">")
                ?.replace("&amp;", "&")
                ?: ""
        }

        /**
         * Lists every occurrence in order, duplicates included, with `|json` kept. For example,
         * `${<uuid>|json}` yields `<uuid>|json`.
         */
        fun parseVariables(ddrValue: String): List<String> = variablePattern
            .findAll(ddrValue)
            .map { it.value.removePrefix("\${").removeSuffix("}") }
            .toList()

        /** The variables ("uuid" or "uuid|json") a text refers to; none for null or empty text. */
        @JvmStatic
        fun extractVariableNames(content: String?): List<String> =
            if (content.isNullOrEmpty()) emptyList() else parseVariables(content)

        /**
         * Returns a one-entry map from the resulting text to the variables still unresolved. The
         * original label is kept when `id` is empty or no page DDR has that id.
         */
        @JvmStatic
        fun resolveVariables(id: String, originalLabel: String, elementId: String?, content: String?): Map<String, List<FlowField>> = LinkedHashMap<String, List<FlowField>>()
            .apply {
                if (id.isEmpty()) {
                    put(originalLabel, mutableListOf())
                    return@apply
                }

                // A null `elementId` or an unknown element yields an empty list, so `pageDdr` ends
                // up null.
                val items = elementId?.let { getPageDdrs(it) } ?: emptyList()
                val pageDdr = items.find { it.pageId == id }

                if (pageDdr == null) {
                    put(originalLabel, mutableListOf())
                    return@apply
                }

                var pageContent = pageDdr.pageValue
                // In mode 3, non-empty `content` wins over the page value and is returned with no
                // variables.
                if (!content.isNullOrEmpty() && Analytics.session.mode == 3) {
                    put(content, mutableListOf())
                    return@apply
                } 

                if (pageContent.isNullOrEmpty()) {
                    put(originalLabel, mutableListOf())
                    return@apply
                }

                val variables = parseVariables(pageContent)
                val unresolvedVariables = mutableListOf<FlowField>()               
                val step = Analytics.session.currentStep 
                
                for (variable in variables) {
                    // A null lookup, including when there is no current step, leaves the
                    // placeholder in the text and out of the list.
                    val ddrValue = fetchVariableForStep(variable, step)
                    if (ddrValue == null) continue
                    
                    if (!Analytics.session.enabled) {
                        pageContent = pageContent!!.replace("\${$variable}", "")
                        continue
                    }                 

                    // Mode 3 fills resolved values, and its unresolved ones drop through to the
                    // list. Mode 2 fills every value, blanking unresolved ones. Any other mode
                    // keeps all placeholders and lists them.
                    if (Analytics.session.mode == 3 && ddrValue.isResolved) {
                        pageContent = pageContent!!.replace("\${$variable}", formatValue(ddrValue))
                        continue
                    }

                    if (Analytics.session.mode == 2) {
                        pageContent = pageContent!!.replace("\${$variable}", if (ddrValue.isResolved) formatValue(ddrValue) else "")
                        continue
                    }

                    unresolvedVariables.add(ddrValue)
                }
                put(pageContent!!, unresolvedVariables)
            }

        @JvmStatic
        fun resolveContent(id: String, content: String?, elementId: String?): String {
            // Non-empty `content` other than the literal text `null` is returned as is, without
            // looking at page DDRs.
            if (!content.isNullOrEmpty() && content != "null") return content

            if (elementId == null) return ""
            val items = getPageDdrs(elementId) ?: return ""
            val pageDdr = items.find { it.pageId == id }
            var pageContent = pageDdr?.pageValue ?: return ""

            val variables = parseVariables(pageContent)
            if (variables.isEmpty()) return pageContent
           
            // Unlike `resolveVariables`, no placeholder survives. A missing, empty or unresolved
            // value, or a disabled session, becomes "", and `mode` is not consulted.
            for (variable in variables) {
                var ddrValue = fetchVariableForStep(variable, Analytics.session.currentStep)
                if (ddrValue == null) {
                    pageContent = pageContent.replace("\${$variable}", "")
                    continue
                } 
                
                if (!Analytics.session.enabled) {
                    pageContent = pageContent.replace("\${$variable}", "")
                    continue
                } 
                
                if (ddrValue.stringValue.isNullOrEmpty() || !ddrValue.isResolved) {
                    pageContent = pageContent.replace("\${$variable}", "")
                    continue
                }

                pageContent = pageContent.replace("\${$variable}", formatValue(ddrValue))
            }
            
            return pageContent
        }

        /**
         * Placeholders whose lookup returns null stay as they are. Resolved values are substituted
         * under the same rule as `convertVariables`.
         */
        fun replaceVariables(
            originalContent: String? = null,
            isClientUser: Boolean = true,
            workflow: Workflow,
            step: WorkflowStep? = null,
            bgColor: Int,
            textColor: Int,
            warningTextColor: Int? = -65536,
            needConvert: Boolean = true
        ): String? {            
            if (TextUtils.isEmpty(originalContent)) return originalContent
      
            val variables = parseVariables(originalContent!!)

            if (variables.isEmpty()) return originalContent

            var result = originalContent
            for (variable in variables) {
                val formattedName = variable.replace("|json", "")
                val ddrValue = fetchVariable(formattedName, workflow, step)
                
                if(ddrValue == null) continue

                if (ddrValue.isResolved && (needConvert || ddrValue.isMainFlowDdr)) {                
                    val value = formatValue(ddrValue)
                    val variableValue = if (step == null || step.type != 4) value else "“$value”"
                    result = result!!.replace( "\${$variable}", variableValue)                
                    continue
                } 
                
                // For clients any unresolved value blanks the whole result.
                if (isClientUser) return ""

                val oldValue = "\${$variable}"
                // Others see curtain markup. Deleted sources show `...` with blank texts;
                // otherwise the escaped common texts and body go in, so bracket characters cannot
                // end the tag early.
                val newValue = when {                    
                    ddrValue.isSourceDeleted -> {
                        "[curtain bgColor=$bgColor textColor=$textColor commonText=  commonText2= ]...[/curtain]"
                    }
                    else -> {
                        val commonText = escape(ddrValue.commonText)
                        val commonText2 = escape(ddrValue.commonText2)
                        val curtainBody = escape(ddrValue.curtainBody)
                        "[curtain bgColor=$bgColor textColor=$textColor commonText= $commonText commonText2= $commonText2]$curtainBody[/curtain]"
                    }                    
                }
                result = result!!.replace(oldValue, newValue, false)                
            }
            return result           
        }

        /**
         * As replaceVariablesInStep, for the user of that id: unless it is the signed-in internal
         * user, the content is treated as a client's.
         */
        @JvmStatic
        fun render(originalContent: String?, userId: String?, step: WorkflowStep?, bgColor: Int, textColor: Int, warningTextColor: Int, needConvert: Boolean): String? {
            val me = app.interactor.MyProfileInteractorImpl.getInstance().getCurrentUser()
            val isClientUser = me == null || me.getUserId() != userId || me.isClient()
            return replaceVariablesInStep(originalContent, isClientUser, step, bgColor, textColor, warningTextColor, needConvert)
        }

        /**
         * Empty content or a null step returns the content unchanged. Otherwise a workflow is
         * built from the step's binder id and workflow.
         */
        @JvmStatic
        fun replaceVariablesInStep(originalContent: String? = null, isClientUser: Boolean = true, step: WorkflowStep? = null, bgColor: Int, textColor: Int, warningTextColor: Int? = -65536, needConvert: Boolean = true) = if (TextUtils.isEmpty(originalContent) || step == null) originalContent else {
            val workflow = Workflow(step.binderId, step.workflow)
            replaceVariables(originalContent, isClientUser, workflow, step, bgColor, textColor, warningTextColor, needConvert)
        }

        fun applyVariableSpans(
            originalContent: String?,
            isClientUser: Boolean,
            workflow: Workflow,
            step: WorkflowStep?,
            bgColor: Int,
            textColor: Int,
            warningTextColor: Int?,
            needConvert: Boolean,
            textView: TextView,
            contentWidth: Int,
            strokeColor: Int?,
            lineHeight: Float
        ) {
            // Null content leaves the `TextView` untouched.
            if (originalContent == null) return
            
            val variableValues = hashMapOf<String, FlowField>()
            // `variableValues` is filled by this call, so it must run before the span loop.
            val spannableRes = convertVariables(originalContent, workflow, step, needConvert, isClientUser, variableValues)
            if (spannableRes == null) return
            
            val spannable = SpannableString(spannableRes)
            val varSet = variableValues.keys
            for (v in varSet) {
                val varValue = variableValues[v]
                if (varValue == null) continue
    
                val src: String?
                val title: String?
                val body: String?
                when {
                    // Deleted sources get blank title and body and `...` as the span source.
                    varValue.isSourceDeleted -> {
                        title = ""
                        body = ""
                        src = "..."
                    }
                    else -> {
                        title = varValue.commonText
                        body = varValue.commonText2
                        src = varValue.curtainBody
                    }
                }
    
                // Each pass finds the next occurrence of the placeholder after `start` and spans
                // exactly its characters. `start` then moves past it, so repeated placeholders
                // each get their own span, without overlap.
                var start = 0
                while (start < spannableRes.length) {
                    val s = spannableRes.substring(start)
                    val varStart = s.indexOf(v)
                    if (varStart >= 0) {
                        val ss = varStart + start
                        val ee = ss + v.length
                        spannable.setSpan(VariableSpan(bgColor, textColor, contentWidth, title, body, src, strokeColor, lineHeight, textView.context), ss, ee, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        start = ss + v.length
                    } else {
                        start = spannableRes.length
                    }
                }
            }
            textView.text = spannable
        }

        /**
         * True only when both ids are given, the element is known to the session, and one of its
         * page DDRs has `pageId` equal to `id`.
         */
        @JvmStatic
        fun containsVariable(id: String?, elementId: String?): Boolean {
            if (elementId == null) return false
            if (id != null) {
                val items = getPageDdrs(elementId) ?: return false
                return items.find { id == it.pageId } != null
            }
            return false
        }
        
        /**
         * Returns null without a request when there is no SDK client or the name is empty.
         * Otherwise the result is the `FlowField` assigned in the response callback by the time
         * `sendRequest` returns.
         */
        fun fetchVariable(variableName: String?, workflow: Workflow, step: WorkflowStep?): FlowField? {
            val sdkClient = AppContext.getSdkClient()
            if (sdkClient == null || TextUtils.isEmpty(variableName)) return null
            
            var ddrValue: FlowField? = null
            val request = Request("QUERY_WORKFLOW_VARIABLE")
            request.requestId = UUID.randomUUID().toString()
            request.objectId = workflow.binderId
            request.itemId = workflow.id
            request.addParam("name", variableName)
            // Without a step the query is not tied to a target step.
            step?.let{ request.addParam("target_step_id", it.id) }
            sdkClient.sendRequest(request) { resp, error ->
                if (resp.isSuccess) {
                    val data = resp.data
                    val name = data.stringValueWithKey("name")
                    val label = data.stringValueWithKey("label")
                    val type = data.stringValueWithKey("type")
                    // Missing string fields default to "", except `name`, `label` and `type`,
                    // which are passed through as read.
                    val moduleId = data.stringValueWithKey("source_name") ?: ""
                    val value = data.stringValueWithKey("string_value") ?: ""
                    val resolved = data.getBoolean("resolved")
                    val customData = data.stringValueWithKey("custom_data") ?: ""
                    val referTo = data.stringValueWithKey("refer_to") ?: ""
                    val isDeleted = data.getBoolean("is_source_deleted")
                    val isMainFlowDdr = data.getBoolean("is_main_flow_ddr")
                    val parentModuleId = data.stringValueWithKey("parent_source_name") ?: ""              
                    
                    ddrValue = FlowField(name, label, type, moduleId, value, resolved, customData, referTo, isDeleted, isMainFlowDdr, parentModuleId)
                }
            }
            return ddrValue
        }

        /**
         * Strips `|json` before the lookup. A null step gives null, which callers treat as an
         * unknown variable.
         */
        fun fetchVariableForStep(variableName: String?, step: WorkflowStep?): FlowField? = if(step != null) fetchVariable(variableName?.replace("|json", ""), Workflow(step.binderId, step.workflow), step) else null

    }
}
