/*
 * Joins a meeting by one of two routes, chosen by whether the app runs in SDK mode. In SDK mode it
 * delegates to MepClientInternal.joinMeet and converts any error code to a MepError. Otherwise it
 * joins through MeetManager with a JoinListener. That listener turns a few known codes into
 * specific MepErrors and maps the rest through ErrorMapper. Once joined, it reapplies the theme,
 * loads settings, and then navigates to the live meeting. When the user is signed out, the
 * anonymous user is fetched before the join, and a failed fetch goes to the same JoinListener. The
 * listener may be null, and each report checks for that.
 */
package app.chat3;

import app.core.ErrorMapper;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.Callback2;
import app.model2.Group2;
import core.AppContext;
import com.belrazo.meetsdk.SDKException;
import app.res.AppRegistry;
import app.res.MepClientInternal;
import app.res.MepError;
import theme.ThemeManager;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

public class MeetJoinAction extends AsyncAction<MeetJoinAction.MeetJoinParams, Void> {

    /**
     * Results go only through the listener field, so the inherited callback is set to null.
     */
    public MeetJoinAction(Callback2<Void> listener) {
        super(null);
        this.listener = listener;
    }

    private Callback2<Void> listener;

    @Override
    public void execute(MeetJoinParams params) {
        if (AppRegistry.isSdkMode()) {
            // The SDK route passes only the meet id and access token, with the flag set to false;
            // displayName and password are not used on this path.
            MepClientInternal.joinMeet(AppContext.getContext(), params.meetId, params.accessToken, false, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void param) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // map SDK error codes to UI errors
                    MepError mepError = MepClientInternal.mapErrorCode(errorCode);
                    if (listener != null) {
                        listener.onFailure(mepError.getErrorCode(), mepError.getErrorMessage());
                    }
                }
            });
        } else {
            MeetManager.JoinListener joinListener = new MeetManager.JoinListener() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Worked mapping: 60020 becomes MEPMeetEndedError, 60050 becomes
                    // MEPMeetLockedError, and 60030 becomes MEPIncorrectMeetPasswordError, each
                    // with that error's own message. The codes 2085, 2082 and 2083 all become
                    // MEPPermissionError but keep the incoming message.
                    if (errorCode == 60020) {
                        if (listener != null) {
                            listener.onFailure(MepError.MEPMeetEndedError.getErrorCode(), MepError.MEPMeetEndedError.getErrorMessage());
                        }
                    } else if (errorCode == 60050) {
                        if (listener != null) {
                            listener.onFailure(MepError.MEPMeetLockedError.getErrorCode(), MepError.MEPMeetLockedError.getErrorMessage());
                        }
                    } else if (errorCode == 60030) {
                        if (listener != null) {
                            listener.onFailure(MepError.MEPIncorrectMeetPasswordError.getErrorCode(),
                                    MepError.MEPIncorrectMeetPasswordError.getErrorMessage());
                        }
                    } else if (errorCode == 2085 ||
                            errorCode == 2082 ||
                            errorCode == 2083) {
                        if (listener != null) {
                            listener.onFailure(MepError.MEPPermissionError.getErrorCode(), errorMessage);
                        }
                    } else {
                        // Any other code, for example 1234, is wrapped in an SDKException, mapped
                        // to a core code, then to a UI code, and sent with the original message.
                        if (listener != null) {
                            // map MeetManager error codes to UI errors.
                            int uiError = MepClientInternal.mapToUiError(ErrorMapper.mapSdkErrorCode(new SDKException(errorCode, errorMessage)));
                            listener.onFailure(uiError, errorMessage);
                        }
                    }
                }

                // Events that arrive after the join are dropped, so the listener only ever hears
                // one result from this route.
                @Override
                public void onMeetEvent(MeetManager.MeetEvent meetEvent) {

                }

                @Override
                public void onMeetJoined(String meetSessionContext) {
                    Log.i("LinkWithAccessToken", "onMeetJoined: meetId={}", meetSessionContext);
                    ThemeManager.getInstance().apply();
                    // The settings outcome does not change the result. Both branches navigate to
                    // the live meeting and then report success, so a settings failure is only
                    // logged.
                    MyProfileInteractorImpl.getInstance().loadSettings(null, new ResultCallback<Group2>() {
                        @Override
                        public void onCompleted(Group2 param) {
                            Navigator.navigateToLiveMeet(AppContext.getContext(), null);
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e("LinkWithAccessToken", "fetchMockOrgId: errorCode={}, message={}", errorCode, errorMessage);
                            Navigator.navigateToLiveMeet(AppContext.getContext(), null);
                            if (listener != null) {
                                listener.onSuccess(null);
                            }
                        }
                    });
                }
            };
            // A signed-in user joins right away, and the return skips the anonymous-user fetch
            // below.
            if (AppRegistry.isLoggedIn()) {
                MeetManager.getInstance().joinMeet(params.meetId, params.displayName, params.password, params.accessToken, joinListener);
                return;
            }
            // signed out: the join goes as the anonymous user, fetched first (as queryMeetingSession does)
            MyProfileInteractorImpl.getInstance().getAnonymousUser(new ResultCallback<String>() {
                @Override
                public void onCompleted(String userId) {
                    // The fetched userId is not passed to joinMeet; the join only waits for the
                    // fetch to complete.
                    MeetManager.getInstance().joinMeet(params.meetId, params.displayName, params.password, params.accessToken, joinListener);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // A failed fetch is run through the JoinListener, so the same code mapping
                    // applies to it; a 60030 here, for example, would be reported as a wrong
                    // password.
                    joinListener.onError(errorCode, errorMessage);
                }
            });
        }
    }

    /**
     * A mutable holder read only inside execute, where meetId and accessToken are used on both
     * routes.
     */
    public static class MeetJoinParams {
        public String meetId;
        public String displayName;
        public String password;
        public String accessToken;
    }
}
