package com.belrazo.binder.ui.action.viewholder

import app.model2.Transaction.Action
import app.model2.Transaction.TransactionStep
import webappdata.WebAppLinkData

/** What the transaction-step holder asks of its screen: its launch action opens a web app. */
interface TransactionStepListener {
    /** stepStatus: the status the step is submitted with (20, or -1 for a single-step action). */
    fun launchWebApp(step: TransactionStep?, action: Action?, stepStatus: Int, launchWebAppData: WebAppLinkData)
}
