package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.View;

import app.call3.CallManager;
import core.AppContext;

/**
 * The meet screen of a call made through the meeting SDK (call_type 1): the meeting's content with
 * the presenter bound to CallManager's call. The screen closes once no meet is in progress.
 */
public class MeetSdkCallFragment extends AbsMeetFragment {

    @Override
    protected void onEndMeet() {
        if (!MeetManager.getInstance().isInMeet()) {
            super.finishActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppContext.isAppReady()) {
            return;
        }
        meetPresenter = new LiveMeetPresenter(CallManager.getInstance().getCall());
        meetPresenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (meetPresenter != null) {
            meetPresenter.attachView(this);
        }
    }
}
