/*
 * Links a CoBrowseProvider to the screen. It forwards tool and controller choices to the provider,
 * and turns provider callbacks into view calls and EventBus MeetEvent posts. The roster is rebuilt
 * from MeetManager on every read: joined participants only, sorted. attach stores the view,
 * installs the listener and pushes the current controller and tool; detach clears both. register
 * and release manage the EventBus subscription. Provider callbacks arriving while no view is
 * attached skip the view update.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import com.belrazo.meetsdk.ApiCallback
import com.belrazo.meetsdk.ApiError
import com.belrazo.meetsdk.CoBrowseProvider
import java.util.Collections
import java.util.Comparator
import app.model2.SessionRoster
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.util2.DisplayNameUtils

/**
 * Presenter of the co-browse screen. Forwards UI actions to the co-browse provider and provider events to the view.
 */
class CoBrowsePresenter(
    private val mProvider: CoBrowseProvider,
) : MeetView2 {
    private val contentView: View = mProvider.contentView
    /**
     * Sort order: self first, then host, then presenter, then by full name. Example: a non-self
     * host sorts before a non-self presenter, and two plain participants compare by name.
     */
    private val rosterComparator =
        Comparator { lhs: SessionRoster, rhs: SessionRoster ->
            if (lhs.isMyself && !rhs.isMyself) return@Comparator -1
            if (!lhs.isMyself && rhs.isMyself) return@Comparator 1
            if (lhs.isHost && !rhs.isHost) return@Comparator -1
            if (!lhs.isHost && rhs.isHost) return@Comparator 1
            if (lhs.isPresenter && !rhs.isPresenter) return@Comparator -1
            if (!lhs.isPresenter && rhs.isPresenter) return@Comparator 1
            DisplayNameUtils.getActorFullName(lhs).compareTo(
                DisplayNameUtils.getActorFullName(rhs)
            )
        }
    private var view: MeetPresenter? = null
    private val providerListener: CoBrowseProvider.Listener =
        object : CoBrowseProvider.Listener {
            override fun onToolChanged(type: Int) {
                if (view == null) return
                view!!.showMeetType(type)
            }

            // The MeetEvent is posted even when no view is attached.
            override fun onControllerChanged(rosterId: String) {
                val controller: SessionRoster = this@CoBrowsePresenter.controller
                EventBus.getDefault().post(MeetEvent(1, controller))
                if (view == null) return
                view!!.showController(controller, true)
            }

            override fun onSessionEnded() {
                EventBus.getDefault().post(MeetEvent(2, null))
            }

            override fun onShowWaitingNotice() {
                if (view == null) return
                view!!.showWaitingNotice()
            }
        }
    /**
     * Read once at construction and returned unchanged by isSessionActive.
     */
    private val coBrowseAllowed: Boolean = MeetManager.getInst().isCoBrowseAllowed

    /**
     * Linear search of the joined roster. If the provider's controller id is not found,
     * MeetManager's presenter is returned instead.
     */
    override val controller: SessionRoster
        get() {
            val controllerRosterId: String = mProvider.controller
            for (roster in rosterList) {
                if (controllerRosterId == roster.rosterId) {
                    return roster
                }
            }
            return MeetManager.getInst().presenter
        }

    override val rosterList: MutableList<SessionRoster>
        get() {
            // Every participant is cast to SessionRoster, and anyone whose inviteState is not
            // JOINED is dropped.
            val rosters: MutableList<SessionRoster> = MeetManager.getInst().allParticipants.map { it as SessionRoster }.filterTo(mutableListOf()) { SessionRoster.InviteResponse.JOINED == it.inviteState }
            Collections.sort(
                rosters,
                rosterComparator
            )
            return rosters
        }

    override val isSessionActive: Boolean
        get() = coBrowseAllowed

    override fun setTool(type: Int) {
        mProvider.setTool(type, null)
    }

    override fun release() {
        // Unlike detach, this also ends the EventBus subscription and leaves the view reference
        // set.
        mProvider.setListener(null)
        EventBusUtils.unregister(this)
    }

    override fun detach() {
        mProvider.setListener(null)
        view = null
    }

    override fun setController(roster: SessionRoster) {
        mProvider.setController(roster.rosterId, null)
    }

    override fun getView(): View {
        return contentView
    }

    @Subscribe
    fun onSubscribeEvent(event: EventBusUtils.SessionEvent) {
        // On event code 1027, if the event's roster is the current controller, control is handed
        // to MeetManager's presenter.
        if (event.eventCode == 1027) {
            val roster: SessionRoster? = event.session
            if (roster?.rosterId == mProvider.controller) {
                val self: SessionRoster = MeetManager.getInst().presenter
                setController(self)
            }
        }
    }

    override fun register(data: Void?) {
        EventBusUtils.register(this)
    }

    override fun attach(view: MeetPresenter?) {
        this.view = view
        mProvider.setListener(providerListener)
        // Requires a non-null view. It pushes the controller without a snackbar.
        this.view!!.showController(controller, false)
        mProvider.getTool(object : ApiCallback<Int> {
            // Errors are ignored; ?. covers a detach that happens before the call completes.
            override fun onError(error: ApiError) {}
            override fun onCompleted(tool: Int) {
                this@CoBrowsePresenter.view?.showMeetType(tool)
            }
        })
    }
}
