/*
 * Declares what the participant presenter calls on its screen: message and toast display,
 * whole-list refreshes and replacements, per-participant join, update and leave events, audio
 * status updates, invite confirmation and the hand-raise state.
 */
package com.belrazo.binder.ui.meet.participant;

import app.mvp.BaseView;

import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Participant;

import java.util.List;

import app.model2.SessionRoster;

public interface ParticipantView extends BaseView {

    /**
     * Shows toast with given message ID.
     */
    void showToast(int msgID);

    /**
     * Shows message with given message ID.
     */
    void showMessage(int msgID);

    void refreshList();

    void onInviteSent();

    void setHandRaised(boolean isHandRaised);

    void updateParticipantList(List<Participant> participants);

    void onParticipantJoined(SessionRoster participant);

    void updateAudioList(List<AudioSession.AudioStatus> list);

    /**
     * Receives the list after the presenter has applied RSVP statuses to its entries.
     */
    void setListItems(List<Participant> participants);

    void onParticipantUpdated(SessionRoster session);

    void onParticipantLeft(SessionRoster participant);
}
