package com.belrazo.binder.ui.action.viewholder

import android.content.Context
import android.view.View

/**
 * The holder of an exchange-template transaction (type 77; its actions skip checkBeforeAction):
 * a tapped action is logged for the step as a single action's is.
 */
class ExchangeTemplateViewHolder(
    context: Context,
    itemView: View,
    listener: DecisionListener?
) : SingleActionViewHolder(context, itemView, listener)
