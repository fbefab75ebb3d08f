/*
 * Groups the meeting-screen hooks behind read-only getters: plain callbacks for ready, leave, end,
 * start and stop; a status callback that takes a boolean callback; two button callbacks; and an
 * invite layout. Every getter except getLayout returns its field as it stands, so a caller gets
 * null for any hook that has not been assigned.
 */
package app.meet;

import android.widget.Button;

import app.interactor.Callback;
import app.interactor.Callback2;
import app.control.Releasable;
import app.invite.InviteGate;

public class MeetControls implements Releasable {
    private InviteGate layout;
    private Callback<Void> readyEvent;
    private Callback<Void> leaveEvent;
    private Callback<Void> endEvent;
    private Callback<Void> startEvent;
    private Callback<Void> stopEvent;
    private Callback<Callback2<Boolean>> statusEvent;
    private Callback2<Button> firstButton;
    private Callback2<Button> secondButton;

    public Callback<Callback2<Boolean>> getStatusEvent() {
        return statusEvent;
    }

    public Callback<Void> getReadyEvent() {
        return readyEvent;
    }

    public Callback<Void> getEndEvent() {
        return endEvent;
    }

    public Callback<Void> getLeaveEvent() {
        return leaveEvent;
    }

    public InviteGate getLayout() {
        // A null layout is not cached. Each call makes a new InviteGate, so changes made to the
        // returned object are lost on the next call.
        return layout == null ? new InviteGate() : layout;
    }

    public Callback2<Button> getFirstButton() {
        return firstButton;
    }

    public Callback2<Button> getSecondButton() {
        return secondButton;
    }

    public Callback<Void> getStartEvent() {
        return startEvent;
    }

    public Callback<Void> getStopEvent() {
        return stopEvent;
    }
}
