package app.meetinglink;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.util.Log;

import app.call4.CallLauncher;
import app.interactor.ResultCallback;
import app.model2.UserBinder;
import app.res.MepClientInternal;
import meeting.join.JoinParams;

/**
 * Opens a meeting link (from the clipboard or a pending task): reads the meeting of the link's
 * session code, then starts it for its owner when startMeet is set, routes it to a join
 * (MeetingLinkUtils: join, waiting room, pre-join) when autoJoin is set, or else shows the
 * meeting's info screen. It has no view of its own and leaves once the meeting is handed on.
 */
public class HandleMeetingLinkFragment extends Fragment {
    private static final String TAG = "HandleMeetingLinkFragment";

    private static final String ARG_URI = "arg_uri";
    private static final String ARG_AUTO_JOIN = "arg_auto_join";
    private static final String ARG_START_MEET = "arg_start_meet";

    public static void show(Activity activity, Uri uri, boolean autoJoin, boolean startMeet) {
        if (!(activity instanceof FragmentActivity) || uri == null) {
            return;
        }
        HandleMeetingLinkFragment fragment = new HandleMeetingLinkFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        args.putBoolean(ARG_AUTO_JOIN, autoJoin);
        args.putBoolean(ARG_START_MEET, startMeet);
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The link was handled before the activity was recreated.
            leave();
            return;
        }
        Uri link = requireArguments().getParcelable(ARG_URI);
        final boolean autoJoin = requireArguments().getBoolean(ARG_AUTO_JOIN);
        final boolean startMeet = requireArguments().getBoolean(ARG_START_MEET);
        String code = link != null ? link.getQueryParameter("sessioncode") : null;
        if (TextUtils.isEmpty(code) && link != null && link.getPathSegments().size() == 2) {
            code = link.getLastPathSegment(); // https://DOMAIN/meet/KEY (MeetLinkBuilder.buildMeetUrl)
            // the join screens read the key as the link's sessioncode
            link = link.buildUpon().appendQueryParameter("sessioncode", code).build();
        }
        final Uri uri = link;
        final String sessionCode = code;
        if (TextUtils.isEmpty(sessionCode)) {
            Log.w(TAG, "no session code in the link {}", uri);
            leave();
            return;
        }
        final String domain = uri.getHost();
        ProgressHelper.show(requireActivity());
        MepClientInternal.queryMeetingSession(sessionCode, null, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                ProgressHelper.hide();
                Activity activity = getActivity();
                if (activity != null && meet != null) {
                    if (startMeet && meet.isOwner()) {
                        new CallLauncher(activity, meet).startOrJoinCall();
                    } else if (autoJoin) {
                        MeetingLinkUtils.handleJoinMeetingViaBinder(activity, domain, uri, meet, false);
                    } else {
                        MeetInfoActivity.start(activity, meet, new JoinParams(sessionCode), domain);
                    }
                }
                leave();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "query meeting failed: errorCode={}, message={}", errorCode, message);
                ProgressHelper.hide();
                Activity activity = getActivity();
                if (activity != null) {
                    if (errorCode == 60030 || errorCode == 60040) {
                        // the meeting asks for its password (60030) or lets guests in through its waiting room
                        // (60040): the join screen for the link, with the password field or the waiting-room join
                        PreJoinMeetingActivity.start(activity, domain, uri, null, errorCode == 60030, errorCode == 60040);
                    } else if (errorCode == 2083) {
                        MeetingLinkUtils.showInfoDialog(activity);
                    } else {
                        MeetingLinkUtils.showJoinErrorAlert(activity);
                    }
                }
                leave();
            }
        });
    }

    private void leave() {
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
