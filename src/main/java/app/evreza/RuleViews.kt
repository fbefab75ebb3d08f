package app.evreza

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import core.AppContext
import app.color.ThemeColors
import app.interactor.MyProfileInteractorImpl
import app.model2.WorkflowStep
import app.res.ColorRes
import app.res.LayoutRes
import app.res.StringRes
import app.res.StyleRes
import app.res.ViewIds2
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView
import com.belrazo.binder.ui.util.FragmentNavigator
import ddr.DdrUtil
import org.json.JSONObject
import app.util2.TimeFormatter

// ─────────────────────────────────────────────────────────────────────────────
//  RuleGroup — parsed from the "schema" entry of step.customData
//
//  {
//    "logic": "all" | "any",
//    "rules": [ { "id", "operator", "expectedValue", "referenceField", "type", "options" } ]
//  }
// ─────────────────────────────────────────────────────────────────────────────

class RuleViews {

    /**
     * Any logic value other than "all", including null, is rendered as "any".
     */
    class RuleGroup {
        @SerializedName("logic")
        var logic: String? = null

        @SerializedName("rules")
        var rules: List<Rule>? = null
    }

    class Rule {
        @SerializedName("id")
        var id: String? = null

        /** Operator key such as =, <>, >, <, match or not_match */
        @SerializedName("operator")
        var operator: String? = null

        /** Expected value of the referenced field. */
        @SerializedName("expectedValue")
        var expectedValue: String? = null

        /** Name of the referenced field, rendered as a variable. */
        @SerializedName("referenceField")
        var referenceField: String? = null

        /** Value type such as "string", "number", "currency" or "date" */
        @SerializedName("type")
        var type: String? = null

        /** Currency options, used when the type is currency */
        @SerializedName("options")
        var options: CurrencyOptions? = null
    }

    class CurrencyOptions {
        @SerializedName("currencyCode")
        var currencyCode: String? = null
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  RuleRenderer — builds the rule card views
    // ─────────────────────────────────────────────────────────────────────────

    internal companion object RuleRenderer {

        /**
         * Friendly label for a [Rule]'s operator given its type.
         * > and < variants depend on the underlying value type.
         */
        private fun Rule.friendlyLabel(): String {
            // Simple operators — no type-specific variants.
            val simpleOperatorLabels: Map<String, String?> = mapOf(
                "="         to "=",
                "<>"        to "\u2260",
                "match"     to AppContext.getString(StringRes.matches),
                "not_match" to AppContext.getString(StringRes.does_not_match)
            )
            // Because the type defaults to string, > and < on an untyped rule render as the bare
            // symbol.
            val t = type ?: "string"  // a missing type is treated as string
            // Only > and < vary by type: number or currency read as greater/less than, date reads
            // as after/before, and other types show the symbol.
            return when (operator) {
                ">" -> when (t.lowercase()) {
                    "number", "currency" -> AppContext.getString(StringRes.greater_than)
                    "date"               -> AppContext.getString(StringRes.is_after)
                    else                 -> simpleOperatorLabels[operator] ?: operator.orEmpty()
                }
                "<" -> when (t.lowercase()) {
                    "number", "currency" -> AppContext.getString(StringRes.less_than)
                    "date"               -> AppContext.getString(StringRes.is_before)
                    else                 -> simpleOperatorLabels[operator] ?: operator.orEmpty()
                }
                else -> simpleOperatorLabels[operator] ?: operator!!
            }
        }




        /**
         * Returns the friendly value string for a [Rule], handling currency
         * and date formatting.
         */
        private fun Rule.friendlyValue(): String {
            // A null expectedValue is treated as an empty string.
            var ev = expectedValue.orEmpty()
            // Currency appends the code, so "100" with "USD" gives "100 USD". A date value that
            // parses as a Long is formatted; otherwise it is shown as is.
            ev = when (type?.lowercase()) {
                "currency" -> options?.currencyCode?.let { "$ev $it" } ?: ev
                "date"     -> ev.toLongOrNull()?.let { TimeFormatter.formatCBRuleDate(it) } ?: ev
                else       -> ev
            }
            return ev
        }

        // ── Parsing ───────────────────────────────────────────────────────────

        /**
         * Parse the "schema" entry of [WorkflowStep.customData] into a [RuleGroup],
         * or return null if the custom data is empty.
         */
        fun parseRuleGroup(step: WorkflowStep): RuleGroup? {
            val rawSchema = step.customData
            if (rawSchema.isNotEmpty()) {
                // optString gives an empty string when "schema" is absent, and Gson returns null
                // for empty input.
                val schema = JSONObject(rawSchema).optString("schema")
                return Gson().fromJson(
                    schema,
                    RuleGroup::class.java
                )
            }
            return null
        }

        /**
         * Populate [rulesLayout] with one row per rule, then set [ruleTv] to the
         * rules summary with the all/any keyword styled.
         */
        fun bindRules(
            step: WorkflowStep,
            ruleTv: TextView,
            rulesLayout: LinearLayout
        ) {
            // Cleared first so rebinding does not duplicate rows. If no rule group parses, ruleTv
            // keeps its previous text.
            rulesLayout.removeAllViews()
            parseRuleGroup(step)?.let{ ruleGroup ->

                ruleGroup.rules?.forEach { rule ->
                    val ruleView = LayoutInflater.from(rulesLayout.context).inflate(LayoutRes.rule_item, null)
                    val ruleContentTv = ruleView.findViewById<FlexibleRichTextView>(ViewIds2.rule_content_tv)
                    ruleContentTv.setTextColor(
                        ThemeColors.getViewColor(
                            ruleContentTv,
                            ColorRes.primaryTextColor
                        )
                    )
                    ruleContentTv.setTextSize(16f)
                    // The content width is screen width minus 76dp. For example, a 1080px screen
                    // at density 3 gives 1080 - 228 = 852px.
                    ruleContentTv.setContentWidth(FragmentNavigator.getScreenSize(rulesLayout.context).width.toInt() - FragmentNavigator.dpToPx(
                        rulesLayout.context,
                        76f
                    ))

                    // Builds text such as ${Status} = “Open”. The ${...} form marks referenceField
                    // as a variable for replaceVariablesInStep.
                    val variablePill = StringBuilder()
                    variablePill.append("\${")
                    variablePill.append(rule.referenceField)
                    variablePill.append("}")
                    variablePill.append(" ")

                    variablePill.append(rule.friendlyLabel())
                    variablePill.append(" ")
                    variablePill.append("\u201c")
                    variablePill.append(rule.friendlyValue())
                    variablePill.append("\u201d")

                    val origDesc = DdrUtil.replaceVariablesInStep(
                        variablePill.toString(),
                        MyProfileInteractorImpl.getInstance()
                            .organization
                            .isVariableHighlightEnabled(),
                        step,
                        ThemeColors.getViewColor(
                            ruleContentTv,
                            ColorRes.variableBackgroundColor
                        ),
                        ThemeColors.getViewColor(
                            ruleContentTv,
                            ColorRes.primaryTextColor
                        ),
                        ThemeColors.getViewColor(
                            ruleContentTv,
                            ColorRes.highlightedVariableColor
                        ),
                        false
                    )
                    ruleContentTv.setText(
                        origDesc
                    )

                    rulesLayout.addView(ruleView)

                 }
                val allOrAny = when (ruleGroup.logic?.lowercase()) {
                    "all" -> AppContext.getString(StringRes.all_rules_match)
                    else  -> AppContext.getString(StringRes.any_rules_match)
                }
                // rules_match_summary is a format string that takes the keyword as its argument.
                val fullText = AppContext.getFormattedString(StringRes.rules_match_summary, allOrAny)
                val spannable = SpannableString(fullText)

                // find where the keyword sits in the sentence, then style and color it
                val start = fullText.indexOf(allOrAny)
                val end = start + allOrAny.length
                // Both spans cover the same keyword range, with the color taken from ruleTv's
                // theme.
                spannable.setSpan(
                    TextAppearanceSpan(ruleTv.context, StyleRes.rule_logic_keyword),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                spannable.setSpan(
                    ForegroundColorSpan(
                        ThemeColors.getViewColor(
                            ruleTv,
                            ColorRes.primaryTextColor
                        )
                    ),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                ruleTv.text = spannable
            }
        }

    }
}
