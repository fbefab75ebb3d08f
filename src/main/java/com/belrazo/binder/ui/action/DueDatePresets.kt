/*
 * Builds the due-date choices and their display labels. withCustomOption merges a caller's config
 * into the fixed presets and sorts the list, and formatLabels turns each entry of such a list into
 * one string, index for index.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import app.callbacks.DueConfig
import app.res.StringRes
import app.util2.TimeFormatter

/**
 * Preset options for a due date.
 */
class DueDatePresets {
    companion object Factory {
        // a due date of -1 marks the custom option
        private val presets = listOf(
            DueConfig(),
            DueConfig(259200000L, 0),
            DueConfig(432000000L, 0),
            DueConfig(604800000L, 10),
            DueConfig(1209600000L, 10),
            DueConfig(-1L)
        )

        fun formatLabels(context: Context, items: List<DueConfig>): Array<String> {
            return items.mapIndexed { index, config ->
                when {
                    // A dueDate of 0 shows as no due date and -1 as Custom; any other value is
                    // formatted from its dueDate and dueInTimeframe.
                    config.dueDate == 0L -> context.getString(StringRes.No_Due_Date)
                    config.dueDate == -1L ->
                        context.getString(StringRes.Custom)
                    else -> context.getString(StringRes.Due_In_X, TimeFormatter.formatDuration(
                        context,
                        items[index].dueDate,
                        items[index].dueInTimeframe
                    ))
                }
            }.toTypedArray()
        }

        fun withCustomOption(cfg: DueConfig): List<DueConfig> {
            val items = presets.toMutableList()
                .apply {
                    // A preset equal to cfg blocks the add, and so does a dueDate of 0 or less.
                    if (firstOrNull { item -> item == cfg } == null && cfg.dueDate > 0) {
                        add(cfg)
                    }
                }

            // sort() uses DueConfig's natural ordering, and formatLabels keeps this sorted order.
            items.sort()
            return items
        }
    }
}
