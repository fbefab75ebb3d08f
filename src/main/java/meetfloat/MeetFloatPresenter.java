/*
 * Keeps the floating meeting window in step with the running meeting by redrawing all of it on
 * each meeting event. initialize subscribes to the event bus and cleanup unsubscribes. attachView
 * and detachView only set the view, so events still arrive while the window is detached and are
 * ignored. Each of the six subscribed event types triggers the same full refresh, and each handler
 * ignores the event's contents.
 */
package meetfloat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.interactor.LiveSessionInteractor;
import app.model2.BinderPage;
import app.model2.SessionRoster;

import com.belrazo.binder.ui.meet.EventBusUtils;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.Participant;

/**
 * Drives the floating meeting window from the running meeting: the shared page (or, with nothing
 * shared, the first other participant's avatar), this user's audio state, the unread chat count
 * and recording. It refreshes the window whenever the meeting posts an event, and tells it when
 * the meeting ended.
 */
public class MeetFloatPresenter implements FloatPresenter {
    private ChatWrapper view;
    /**
     * Guards the bus registration, so a second initialize does not register twice and cleanup
     * without initialize does not unregister.
     */
    private boolean registered;

    @Override
    public void initialize(Void data) {
        if (!registered) {
            EventBusUtils.register(this);
            registered = true;
        }
    }

    @Override
    public void attachView(ChatWrapper view) {
        this.view = view;
        // Draws the current state at once rather than waiting for the next meeting event.
        refresh();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        if (registered) {
            EventBusUtils.unregister(this);
            registered = false;
        }
    }

    private void refresh() {
        // Events that arrive while no window is attached change nothing.
        if (view == null) {
            return;
        }
        // Outside a meeting the window is only told the meeting ended; no other field is updated.
        if (!MeetManager.isInMeet()) {
            view.onMeetEnded();
            return;
        }
        MeetManager manager = MeetManager.getInstance();
        // The meeting's organization is its host's.
        for (Participant participant : manager.getParticipants()) {
            if (participant instanceof SessionRoster && ((SessionRoster) participant).isHost()) {
                view.setOrgId(((SessionRoster) participant).getOrgId());
            }
        }
        view.setRecordingState(manager.getRecordingState());
        view.setChatBadge(manager.getUnreadCount());
        view.updateAudioStatus(manager.getMyRoster());

        LiveSessionInteractor session = MeetManager.getCurrentMeeting();
        BinderPage page = session == null ? null : session.getOwner();
        // A shared page wins over any avatar.
        if (page != null) {
            view.showSharingPage(page);
            return;
        }
        // Participants that are not SessionRoster are skipped, and the first roster that is not
        // this user is shown.
        for (Participant participant : manager.getParticipants()) {
            if (participant instanceof SessionRoster && !((SessionRoster) participant).isMe()) {
                view.showPeerAvatar((SessionRoster) participant);
                return;
            }
        }
        // When this user is the only roster, for example alone in the meeting, their own avatar is
        // shown.
        view.showPeerAvatar(manager.getMyRoster());
    }

    /**
     * The MAIN thread mode makes every refresh, and so every view call, run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(EventBusUtils.SessionEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onObjectEvent(EventBusUtils.ObjectEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTwoValueEvent(EventBusUtils.TwoValueEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onValueEvent(EventBusUtils.ValueEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordingEvent(EventBusUtils.RecordingEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuadEvent(EventBusUtils.QuadEvent event) {
        refresh();
    }
}
