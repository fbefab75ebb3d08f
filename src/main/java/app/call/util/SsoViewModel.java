/*
 * Keeps the SSO lookups for a domain in LiveData so a screen can read them after asynchronous
 * fetches. fetchSsoOption2 queries the SSO option and stores it, then chains into fetchOrgId.
 * fetchOrgId fetches the group for the same domain and stores both the group and its id. The
 * caller receives the option only after the org id fetch succeeds, and an error from either step
 * is forwarded instead. Values are set with postValue, so a getter can still return the previous
 * value or null until the main thread applies the update.
 */
package app.call.util;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.util.Log;

import app.workspace.MepCoreManager;
import app.core.InteractorFactory;
import app.model2.Group2;
import app.model2.SsoOption;
import app.interactor.ResultCallback;

public class SsoViewModel extends AndroidViewModel {
    /**
     * All three start empty, so each getter returns null until a successful fetch posts a value.
     */
    private final MutableLiveData<Group2> groupObject = new MutableLiveData<>();
    private final MutableLiveData<String> orgId = new MutableLiveData<>();
    private final MutableLiveData<SsoOption> ssoOption = new MutableLiveData<>();

    public SsoViewModel(Application application) {
        super(application);
    }

    /**
     * resultCallback may be null; the results are then only stored.
     */
    public void fetchOrgId(String domain, final ResultCallback<String> resultCallback) {
        Log.d("M0SSOViewModel", "fetchGroupObject(), domain={}", domain);
        MepCoreManager.getInstance().getGroupManager().fetchGroup(domain, new ResultCallback<Group2>() {
            @Override
            public void onResult(Group2 group) {
                Log.d("M0SSOViewModel", "fetchOrgId() onCompleted");
                SsoViewModel.this.groupObject.postValue(group);
                SsoViewModel.this.orgId.postValue(group.getGroupId());
                if (resultCallback != null) {
                    resultCallback.onResult(group.getGroupId());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("M0SSOViewModel", "fetchOrgId() onError, errorCode={}, message={}", errorCode, message);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Plain alias for fetchSsoOption2.
     */
    public void fetchSsoOption(String domain, ResultCallback<SsoOption> resultCallback) {
        fetchSsoOption2(domain, resultCallback);
    }

    public void fetchSsoOption2(String domain, final ResultCallback<SsoOption> resultCallback) {
        Log.d("M0SSOViewModel", "fetchSsoOption(), domain={}", domain);
        InteractorFactory.getInstance().getNotificationInteractor().querySsoOption(domain, new ResultCallback<SsoOption>() {
            @Override
            public void onResult(final SsoOption option) {
                Log.d("M0SSOViewModel", "fetchSsoOption() onCompleted, {}", option);
                // The option stays stored even if the org id fetch that follows fails.
                SsoViewModel.this.ssoOption.postValue(option);
                SsoViewModel.this.fetchOrgId(domain, new ResultCallback<String>() {
                    @Override
                    public void onResult(String s) {
                        // The org id is ignored here; only the option fetched earlier reaches the
                        // caller.
                        if (resultCallback != null) {
                            resultCallback.onResult(option);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // An org id failure replaces the option result, so the caller sees an
                        // error even though an option was fetched.
                        if (resultCallback != null) {
                            resultCallback.onError(errorCode, message);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("M0SSOViewModel", "fetchSsoOption() onError, errorCode={}, message={}", errorCode, message);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, message);
                }
            }
        });
    }

    public Group2 getGroupObject() {
        return this.groupObject.getValue();
    }

    public String getOrgId() {
        return this.orgId.getValue();
    }

    public SsoOption getSsoOption() {
        return this.ssoOption.getValue();
    }
}
