/*
 * Presenter contract for a meeting view: exposes the roster, the controller and the session state,
 * and lets callers change the tool.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import app.mvp.Presenter
import app.model2.SessionRoster

interface MeetView2 : Presenter<MeetPresenter?, Void?> {
    val controller: SessionRoster
    fun setTool(type: Int)
    val rosterList: List<SessionRoster>
    fun setController(roster: SessionRoster)
    fun getView(): View
    fun register(data: Void?)
    val isSessionActive: Boolean
}
