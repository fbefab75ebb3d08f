package com.belrazo.mepwl.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

import app.members.MeetDetailsFragment;
import app.model2.UserBinder;
import meeting.join.JoinParams;

/**
 * A meeting's info screen, opened from a meeting link or the join screen while the meeting can't be
 * joined yet: the meeting's details page (MeetDetailsFragment), which joins it with the details the
 * guest typed (joinParams) once it can.
 */
public class MeetInfoActivity extends MXStackActivity {

    /**
     * domain is the portal of the link; the meeting was read from the portal signed in there.
     */
    public static void start(Context context, UserBinder meet, JoinParams joinParams, String domain) {
        if (context == null || meet == null) {
            return;
        }
        Bundle args = MeetDetailsFragment.newInstance(meet, joinParams, true).getArguments();
        Intent intent = createIntent(context, MeetInfoActivity.class, MeetDetailsFragment.class.getName(), args, "MeetDetails");
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
