package com.belrazo.binder.ui.meet.participant;

import app.mvp.Presenter;

import com.belrazo.meetsdk.Participant;

import app.model2.BoardUser;
import model.MemberVO;

import java.util.List;

import app.interactor.ResultCallback;

/**
 * Presenter for the meeting participant list. It is created with no argument.
 */
public interface ParticipantPresenter extends Presenter<ParticipantView, Void> {
    /**
     * The callback gets the same list, with RSVP statuses set on its entries where known.
     */
    void retrieveRsvpStatus(List<Participant> members, ResultCallback<List<Participant>> callback);

    boolean isJoined();

    void muteParticipant(MemberVO memberVO);

    void unmuteMyself();

    void unmuteAll();

    void assignHost(MemberVO memberVO);

    void removeParticipant(MemberVO memberVO);

    void removeFromCallStage(MemberVO memberVO);

    void cancelParticipantRequest(MemberVO memberVO);

    void reInvite2(MemberVO member);

    void muteAll();

    void muteMyself();

    List<BoardUser> getTeams();
}
