/*
 * Declares the actions a meeting's participant list screen can request: muting and unmuting, host
 * and presenter changes, removal, re-invites and RSVP status lookup, with the view attached
 * through the Presenter base type.
 */
package com.belrazo.binder.ui.meet.participant;

import app.mvp.Presenter;

import com.belrazo.meetsdk.Participant;

import app.model2.BoardUser;
import app.model2.SessionRoster;

import java.util.List;

import app.interactor.ResultCallback;

public interface ParticipantPresenter extends Presenter<ParticipantView, Void> {
    /**
     * Results arrive through the callback rather than as a return value, since the lookup is
     * asynchronous.
     */
    void retrieveRsvpStatus(List<Participant> members, ResultCallback<List<Participant>> callback);

    boolean isJoined();

    void muteParticipant(SessionRoster memberVO);

    void unmuteMyself();

    void unmuteAll();

    void assignHost(SessionRoster memberVO);

    void removeParticipant(SessionRoster memberVO);

    void removeFromCallStage(SessionRoster memberVO);

    void cancelParticipantRequest(SessionRoster memberVO);

    void reInvite(SessionRoster member);

    void muteAll();

    void muteMyself();

    /**
     * Returns the board users collected for team features.
     */
    List<BoardUser> getTeams();

    /** Unmutes that participant (see removeFromCallStage). */
    default void unmuteParticipant(SessionRoster member) {
        removeFromCallStage(member);
    }

    /** This user leaves the meeting's audio. */
    void leaveVoip();

    /** Makes that participant the meeting's presenter. */
    void makePresenter(SessionRoster member);
}
