package com.belrazo.binder.ui.action.viewholder

import android.content.Context
import android.view.View

/**
 * The holder of a transaction step (type 79, a new to-do): as a single action's, its assignee's button (Complete, the
 * step's ACTION_TYPE_DONE) logs the step done (status 20, the action's id as its result).
 */
class TransactionStepViewHolder(
    context: Context,
    itemView: View
) : SingleActionViewHolder(context, itemView, null)
