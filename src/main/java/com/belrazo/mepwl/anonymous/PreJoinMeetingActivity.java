package com.belrazo.mepwl.anonymous;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;

import app.model2.UserBinder;
import meet.join.InfoInputFragment;
import parcel.ParcelUtil;

/**
 * The step before joining a meeting from its link: the join screen (InfoInputFragment) where the
 * meeting's password, and a guest's name and email, are typed.
 */
public class PreJoinMeetingActivity extends MXStackActivity {

    /**
     * passwordEnabled: the meeting asks for its password; waitingRoomEnabled: the join goes through
     * the waiting room.
     */
    public static void start(Context context, String domain, Uri uri, UserBinder meet, boolean passwordEnabled,
                             boolean waitingRoomEnabled) {
        if (context == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("domain", domain);
        if (uri != null) {
            args.putParcelable("arg_uri", uri);
        }
        if (meet != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(meet);
            args.putParcelable("meet", ParcelUtil.wrap(vo));
        }
        args.putBoolean("is_meeting_password_enabled", passwordEnabled);
        args.putBoolean("is_waiting_room_enabled", waitingRoomEnabled);
        Intent intent = createIntent(context, PreJoinMeetingActivity.class, InfoInputFragment.class.getName(), args, "InfoInput");
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
