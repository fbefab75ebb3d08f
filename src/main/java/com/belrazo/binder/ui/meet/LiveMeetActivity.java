/*
 * Hosts a live meeting screen. It checks that a meeting is still active, picks one of three call
 * fragments from the "call_type" extra, then asks for any missing audio and camera permissions.
 * Joining audio and starting video are held in two one-shot Runnable fields. Each runs once its
 * permission is granted, either directly, through the permission helper callback, or through
 * onRequestPermissionsResult. Audio joining may first fetch meeting settings through
 * MeetQueryCallback or MeetObjCallback, which call back into joinAudio. Pause and resume mark the
 * shared MeetManager as background or foreground, and an EventBus subscription forwards audio
 * events while the activity lives.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.meet.AbsMeetFragment;

import base.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import app.res.FeatureFlags;
import app.res.LayoutRes;
import app.res.StringRes;
import app.res.ViewIds2;

import app.call3.CallScreenFragment;

import com.belrazo.binder.ui.meet.MeetSdkCallFragment;

import app.util2.FragmentHelper;

import core.AppContext;

import feature.FeatureToggles;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import meetconfig.MeetFeatures;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

public class LiveMeetActivity extends BaseActivity {

    static final String TAG = LiveMeetActivity.class.getSimpleName();
    /**
     * Read from the "meet_foreground_notification" extra in onCreate; when true, finishing the
     * activity sends the user to its parent activity in onPause.
     */
    private boolean foregroundNotification;
    /**
     * Both blocks are one-shot because the run methods null them after running, so repeated
     * permission results or onNewIntent calls never join audio or start video a second time.
     */
    private Runnable joinAudioBlock = () -> joinAudioIfNeeded();
    private Runnable joinVideoBlock = () -> startVideo();

    /**
     * Runs the video block at most once; later calls find it null and do nothing.
     */
    private void runJoinVideoBlock() {
        Log.i(TAG, "runJoinVideoBlock: ");
        if (joinVideoBlock != null) {
            joinVideoBlock.run();
            joinVideoBlock = null;
        }
    }

    /**
     * Defaults to 2 when the intent or the extra is missing, which makes onCreate pick
     * MeetContentFragment.
     */
    private int getCallType(Intent intent) {
        if (intent == null) {
            return 2;
        }
        return intent.getIntExtra("call_type", 2);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added for an Application context because Android requires a new
     * task when an activity is started from outside an activity. The caller's args are copied
     * first, so a "call_type" inside them is overwritten by callType.
     */
    public static Intent createIntent(Context ctx, Bundle args, int callType) {
        Intent intent = new Intent(ctx, Navigator.getActivityClass(4));
        if (ctx instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (args != null) {
            intent.putExtras(args);
        }
        intent.putExtra("call_type", callType);
        return intent;
    }

    /**
     * Works like createIntent and also stores the orientation under "floating_orientation".
     */
    public static Intent createFloatingIntent(Context ctx, Bundle args, int orientation, int callType) {
        Intent intent = new Intent(ctx, Navigator.getActivityClass(4));
        if (ctx instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (args != null) {
            intent.putExtras(args);
        }
        intent.putExtra("floating_orientation", orientation);
        intent.putExtra("call_type", callType);
        return intent;
    }

    /**
     * Also called by MeetQueryCallback and MeetObjCallback once meeting settings arrive; success
     * and failure of the join are only logged.
     */
    final void joinAudio(boolean mute) {
        MeetManager.getInstance().joinAudio(mute, true, new MeetManager.AudioJoinCallback() {
            @Override
            public void onAudioAutoJoinFailed(MeetError error) {
                Log.e(TAG, "onAudioAutoJoinFailed: err={}", error);
            }

            @Override
            public void onAudioAutoJoined() {
                Log.d(TAG, "onAudioAutoJoined: ");
            }
        });
    }

    /**
     * Chooses the mute state for joining. Mute on join wins and joins muted; with no roster entry
     * yet, or as host, it joins unmuted; otherwise it marks pendingAutoJoinAudio and fetches the
     * meeting, whose callback joins with the meeting's mute-on-entry setting, or unmuted on error.
     */
    private void joinAudioIfNeeded() {
        Log.i(TAG, "mJoinAudioBlock: MyRoster = {}", MeetManager.getInstance().getMyRoster());
        if (MeetManager.getInstance().isMuteOnJoin()) {
            joinAudio(true);
        } else if (MeetManager.getInstance().getMyRoster() == null || MeetManager.getInstance().getMyRoster().isHost()) {
            joinAudio(false);
        } else {
            // Set before the asynchronous fetch so the manager records that an automatic audio
            // join is still due.
            MeetManager.getInstance().pendingAutoJoinAudio = true;
            if (MeetFeatures.isQueryMeetEnabled()) {
                MeetManager.getInstance().queryMeet(MeetManager.getInstance().getMeetId(), true, new MeetQueryCallback(this));
            } else {
                MeetManager.getInstance().getMeetObj(new MeetObjCallback(this));
            }
        }
    }

    private static void startVideo() {
        Log.d(TAG, "auto start video.");
        // The front camera is selected before video starts, so automatic video always begins on
        // the front camera.
        MeetManager.getInstance().switchCamera(MXCamerasUtil.getFrontCameraId(), null);
        MeetManager.getInstance().startVideo();
    }

    /**
     * Called with the full list that was requested, not only the granted names, so each join block
     * runs when its permission name appears in that list.
     */
    private void onPermissionsGranted(List permissions, int requestCode) {
        if (permissions.contains("android.permission.RECORD_AUDIO")) {
            Log.i(TAG, "onCreate: mJoinAudioBlock");
            runJoinAudioBlock();
        }
        if (permissions.contains("android.permission.CAMERA")) {
            runJoinVideoBlock();
        }
    }

    private void requestPermissions() {
        List<String> missing = MeetManager.getInstance().getMissingPermissions();
        // When nothing is missing, no request is made, and both join blocks run directly.
        if (missing.isEmpty()) {
            runJoinAudioBlock();
            runJoinVideoBlock();
        } else {
            // Request code 8225 is the same code onRequestPermissionsResult checks, so results may
            // arrive there as well as through this callback; the one-shot blocks keep the joins
            // from repeating.
            permissionHelper.requestPermissions(
                this,
                missing.toArray(new String[0]),
                8225,
                (code) -> {
                    LiveMeetActivity.this.onPermissionsGranted(missing, code);
                });
        }
    }

    private void runJoinAudioBlock() {
        Log.i(TAG, "runJoinAudioBlock: ");
        // For call type 0 with the phone already in use, a dialog is shown instead and the block
        // is kept, so a later call can still join.
        if (getCallType(getIntent()) == 0 && AndroidUtils.isPhoneInUse(this)) {
            MXAlertDialog.showMessage(AppContext.getContext(), AppContext.getString(StringRes.join_audio_blocked), null);
        } else {
            if (joinAudioBlock != null) {
                joinAudioBlock.run();
                joinAudioBlock = null;
            }
        }
    }

    @Override
    protected boolean isMeetScreen() {
        return true;
    }

    @Subscribe
    public void onAudioEvent(EventBusUtils.ObjectEvent event) {
        // Acts only on events with this id, and only when the audio event handling flag is on.
        if (event.getId() == 1794 && FeatureToggles.getInstance().isEnabled(FeatureFlags.audio_event_handling)) {
            MeetManager.getInstance().handleAudioEvent(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the early return below, so the unregister in onDestroy always pairs
        // with it, even when the meeting has ended.
        EventBus.getDefault().register(this);

        // An empty meeting id means no meeting is active; the alert's button finishes the activity
        // and nothing else is set up.
        if (TextUtils.isEmpty(MeetManager.getInstance().getMeetId())) {
            Log.w(TAG, "onCreate: meet ended!");
            MXAlertDialog.showAlert(this, this.getString(StringRes.meet_ended), StringRes.alert_button, this::finish);
            return;
        }

        // Lets the meeting screen turn the display on when the activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Display cutout modes exist from API 28; short-edges mode lets the meeting layout extend
        // into the cutout area.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Must be called before any WebView is created in the process for whole-document drawing
        // to take effect.
        WebView.enableSlowWholeDocumentDraw();

        super.setContentView(LayoutRes.activity_live_meet);

        final Intent intent = getIntent();
        Bundle fragmentArgs = null;

        if (intent != null) {
            foregroundNotification = intent.getBooleanExtra("meet_foreground_notification", false);
            fragmentArgs = intent.getExtras();
        }

        // Only adds a fragment when the container is empty, so after recreation the restored
        // fragment is kept and no duplicate is added.
        if (((AbsMeetFragment) FragmentHelper.findFragment(getSupportFragmentManager(), ViewIds2.meet_fragment_container)) == null) {
            // Example: call type 0 gives CallScreenFragment, 1 gives MeetSdkCallFragment, and a
            // missing extra gives 2 and so MeetContentFragment.
            int callType = getCallType(intent);
            switch(callType) {
                case 0:
                    FragmentHelper.addTaggedFragment(getSupportFragmentManager(), new CallScreenFragment(), fragmentArgs,
                            CallScreenFragment.class.getSimpleName(), ViewIds2.meet_fragment_container);
                    break;
                case 1:
                    FragmentHelper.addTaggedFragment(getSupportFragmentManager(), new MeetSdkCallFragment(), fragmentArgs,
                            MeetSdkCallFragment.class.getSimpleName(), ViewIds2.meet_fragment_container);
                    break;
                default:
                    FragmentHelper.addTaggedFragment(getSupportFragmentManager(), new MeetContentFragment(), fragmentArgs,
                            MeetContentFragment.class.getSimpleName(), ViewIds2.meet_fragment_container);
            }
        }

        // Routes the hardware volume keys to the voice call stream; onDestroy restores the
        // default.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Runs on every create and on every new intent; once both joins have run, the one-shot
        // blocks make repeat calls do nothing.
        requestPermissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        requestPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Acts only when the activity is finishing and was opened from the foreground
        // notification; otherwise pausing just marks the meeting as in background.
        if(super.isFinishing() && foregroundNotification) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if(upIntent == null) {
                return;
            }

            // Builds the parent's back stack when up-navigation needs a new task or this is the
            // task root, so the user lands in the app instead of leaving it; otherwise it returns
            // to the existing parent.
            if(NavUtils.shouldUpRecreateTask(this, upIntent) || super.isTaskRoot()) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
        }
        // Paired with setInBackground(false) in onResume.
        MeetManager.getInstance().setInBackground(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grant results mean the request was interrupted, and they are ignored.
        if (requestCode == 8225 &&
                grantResults.length > 0) {
            Log.d(TAG, "onRequestPermissionsResult: permissions={}, grantResults={}",
                    permissions, grantResults);
            int idx;
            // Permissions are looked up by name because the result order follows the request list,
            // which varies with what was missing.
            List arr = Arrays.asList(permissions);
            int index = arr.indexOf("android.permission.RECORD_AUDIO");
            Log.d(TAG, "onRequestPermissionsResult: index={}", index);
            if (index != -1) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "onRequestPermissionsResult: mJoinAudioBlock");
                    runJoinAudioBlock();
                } else {
                    Log.d(TAG, "RECORD_AUDIO permission denied");
                    // The denial is recorded on MeetManager, and the audio block stays unrun.
                    MeetManager.getInstance().setAudioPermissionDenied(true);
                }
            }
            idx = arr.indexOf("android.permission.CAMERA");
            Log.d(TAG, "onRequestPermissionsResult: index={}", idx);
            if (idx != -1){
                if (grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                    runJoinVideoBlock();
                } else {
                    Log.d(TAG, "CAMERA permission denied");
                    MeetManager.getInstance().setCameraPermissionDenied(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MeetManager.getInstance().setInBackground(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
