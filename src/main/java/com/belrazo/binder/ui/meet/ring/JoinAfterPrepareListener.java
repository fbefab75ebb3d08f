/*
 * Callback for the meet SDK's prepare step, started from MeetRingActivity after the user agrees to
 * leave an existing meet. On either success or error it hides the progress indicator and retries
 * the join through onJoinClicked.
 */
package com.belrazo.binder.ui.meet.ring;

import android.view.View;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MeetSdkError;

class JoinAfterPrepareListener implements ApiCallback<Void> {
    final MeetRingActivity activity;
    final View view;

    JoinAfterPrepareListener(MeetRingActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onError(MeetSdkError error) {
        ProgressHelper.hide();
        activity.onJoinClicked(view);
    }

    @Override
    public void onCompleted(Void result) {
        ProgressHelper.hide();
        activity.onJoinClicked(view);
    }
}
