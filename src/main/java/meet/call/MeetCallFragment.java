/*
 * Shows the pre-join screen, reads its meeting from the fragment arguments and passes the user's
 * start tap to a MeetCallPresenter through MeetCallController. onCreate turns a "UserBinderVO"
 * argument into the meet item and hands it to the presenter. onViewCreated binds the views and
 * then attaches this fragment as the presenter's CallEvents view, and onDestroyView detaches it.
 * The presenter reports back through CallEvents: progress changes lock or unlock the start button,
 * errors show as alerts, and a started meeting or joined audio call opens the next screen and
 * finishes this activity.
 */
package meet.call;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;

import app.meet.MeetInfo;
import app.model2.UserBinder;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;
import parcel.ParcelUtil;

/**
 * The screen before a meeting or call starts: its topic, whether to join with the camera on, and
 * the button that starts or joins it. A scheduled meet comes as "UserBinderVO"; a new meeting in a
 * chat comes from createArguments. Once in the meeting the live meeting screen takes over.
 */
public class MeetCallFragment extends Fragment implements CallEvents {
    /**
     * Keys that createArguments writes and getArgument reads back; when a key is absent, its value
     * reads as null.
     */
    private static final String ARG_BINDER_ID = "binder_id";
    private static final String ARG_TOPIC = "topic";
    private static final String ARG_FIRST_NAME = "behalf_first_name";
    private static final String ARG_IMAGE = "behalf_image";

    /**
     * One presenter for each fragment instance, so a recreated view attaches to the same
     * presenter.
     */
    private final MeetCallController presenter = new MeetCallPresenter();
    /**
     * Set only when the arguments carry a "UserBinderVO" that unwraps; it decides between joining
     * a meet and starting a new one.
     */
    private UserBinder meetItem;
    private SwitchCompat videoSwitch;
    private Button startButton;
    private View progress;

    public static Bundle createArguments(String binderId, String topic, String behalfFirstName, String behalfImage) {
        Bundle args = new Bundle();
        args.putString(ARG_BINDER_ID, binderId);
        args.putString(ARG_TOPIC, topic);
        args.putString(ARG_FIRST_NAME, behalfFirstName);
        args.putString(ARG_IMAGE, behalfImage);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A key whose value does not unwrap leaves meetItem null, so the screen falls back to
        // starting a new meeting.
        if (args != null && args.containsKey("UserBinderVO")) {
            UserBinderVO vo = ParcelUtil.unwrap(args.getParcelable("UserBinderVO"));
            if (vo != null) {
                meetItem = vo.toUserBinder();
                // Given in onCreate, before attach in onViewCreated, so the presenter knows the
                // meet before it gets a view.
                presenter.setMeetItem(meetItem);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.meetCallFragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView topicView = view.findViewById(ViewIds2.meet_call_topic);
        videoSwitch = view.findViewById(ViewIds2.meet_call_video);
        startButton = view.findViewById(ViewIds2.meet_call_start);
        progress = view.findViewById(ViewIds2.meet_call_progress);
        topicView.setText(meetItem != null ? meetItem.getMeetTopic() : getArgument(ARG_TOPIC));
        startButton.setText(meetItem != null ? StringRes.joinMeetAction : StringRes.startMeetAction);
        startButton.setOnClickListener(v -> onStartClicked());
        // Attached last, after the views are found, so progress and button callbacks have their
        // views.
        presenter.attach(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detach();
        super.onDestroyView();
    }

    private String getArgument(String key) {
        return getArguments() != null ? getArguments().getString(key) : null;
    }

    private void onStartClicked() {
        // The switch is read at tap time and passed as a non-null Boolean, so the camera choice is
        // always explicit, and audio is always on.
        boolean video = videoSwitch.isChecked();
        if (meetItem == null) {
            presenter.startMeet(getArgument(ARG_TOPIC), null, getArgument(ARG_FIRST_NAME), null, video, true);
        } else if (meetItem.isCallFlagOn()) {
            presenter.joinAudioCall(video, true);
        } else {
            presenter.startScheduledMeet(video, true);
        }
    }

    @Override
    public void showProgress() {
        // The button stays disabled while the request runs, so further taps do nothing until
        // hideProgress.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            startButton.setEnabled(false);
        }
    }

    @Override
    public void hideProgress() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
            startButton.setEnabled(true);
        }
    }

    @Override
    public void showError(int errorCode, String message) {
        if (getContext() != null) {
            // An empty or null message falls back to the generic join-failed text, and errorCode
            // is not shown.
            MXAlertDialog.showAlert(getContext(), TextUtils.isEmpty(message) ? getString(StringRes.join_meet_failed) : message, null);
        }
    }

    @Override
    public void showMessage(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMeetStarted(String sessionId) {
        if (getActivity() != null) {
            // Finishing the host activity means Back does not return to this pre-join screen.
            Navigator.navigateToLiveMeet(getActivity(), null);
            getActivity().finish();
        }
    }

    /**
     * The scheduled meet has started: joining it is possible now.
     */
    @Override
    public void onMeetReady() {
        // Only re-enables the button; in this class only showProgress disables it.
        if (startButton != null) {
            startButton.setEnabled(true);
        }
    }

    @Override
    public void onAudioCallJoined(MeetInfo info, Bundle args) {
        if (getActivity() != null) {
            // The audio call screen gets the meeting info and args, and this activity is finished
            // as with onMeetStarted.
            Navigator.navigateToAudioCall(getActivity(), info, args);
            getActivity().finish();
        }
    }
}
