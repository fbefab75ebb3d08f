/*
 * Meeting fragment that creates a LiveMeetPresenter in onCreate, attaches it to itself once the
 * view exists, and hosts a ParticipantFragment in a child container. Ending the meeting finishes
 * the host activity.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.meet.AbsMeetFragment;

import core.AppContext;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.res.ViewIds2;

import app.util2.FragmentHelper;

import com.belrazo.binder.ui.meet.participant.ParticipantFragment;

public class MeetContentFragment extends AbsMeetFragment {

    private ParticipantFragment participantFragment;

    @Override
    protected void onEndMeet() {
        super.finishActivity();
    }

    @Override
    protected void endMeetInternal() {
        super.endMeetInternal();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If AppContext is not ready, no presenter is created, and the null check in onViewCreated
        // skips attaching. The host is finished unless it is already finishing.
        if (!AppContext.isReady()) {
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
            return;
        }
        // Stored in the base class field; initialize receives null here.
        super.meetPresenter = new LiveMeetPresenter();
        super.meetPresenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        int containerId = ViewIds2.participant_container;
        // After recreation the child manager restores the participant fragment, so a new one is
        // added only when none is found.
        participantFragment = (ParticipantFragment)FragmentHelper.findFragment(fm, containerId);
        if (participantFragment == null) {
            participantFragment = new ParticipantFragment();
            FragmentHelper.addFragment(fm, participantFragment, null, containerId);
        }
        // The link back is set every time, including on a restored fragment.
        participantFragment.setMeetFragment(this);
        // Null when onCreate returned early because AppContext was not ready.
        if (meetPresenter != null) {
            meetPresenter.attachView(this);
        }
    }
}
