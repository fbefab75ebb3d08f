/*
 * View contract for showing a waiting notice, meet type and controller.
 */
package com.belrazo.binder.ui.meet

import app.mvp.BaseView
import app.model2.SessionRoster

interface MeetPresenter : BaseView {
    fun showWaitingNotice()
    fun showMeetType(type: Int)
    fun showController(controller: SessionRoster, showTips: Boolean)
}
