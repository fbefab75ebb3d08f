/*
 * Adds the contacts picked on the inherited add-members page to a team. onCreate registers a
 * result listener; when the page reports contacts, addToTeam collects their user ids and asks
 * UserTeamsInteractor to add them to the team taken from the arguments. It then pops the back
 * stack, whether the call succeeds or fails. When there is no team or no usable id, nothing is
 * sent and the page closes at once.
 */
package contacts;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.interactor.ResultCallback;
import app.interactor.UserTeamsInteractor;
import app.model2.UserTeam;
import contact.ContactInfo;
import contacts2.AddMembersFragment;
import parcel.ParcelUtil;

/**
 * The add page of a team's member list (TeamDetailFragment): the contacts picked are added to the
 * team of the arguments ("UserTeamVO"), then the page goes back to the list.
 */
public class WorkflowAttachment extends AddMembersFragment {
    /**
     * Tag of the error log written when adding fails.
     */
    public static final String TAG = "WorkflowAttachment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the picked contacts are used; items, searchId and extras from the result are
        // ignored.
        setResultListener((contacts, items, searchId, extras) -> addToTeam(contacts));
    }

    private void addToTeam(List<ContactInfo> contacts) {
        Bundle args = getArguments();
        // Null when the arguments are missing or lack the "UserTeamVO" key; this case is handled
        // by the check below.
        UserTeamVO teamVO = args != null && args.containsKey(UserTeamVO.class.getSimpleName())
                ? ParcelUtil.unwrap(args.getParcelable(UserTeamVO.class.getSimpleName())) : null;
        List<String> userIds = new ArrayList<>();
        if (contacts != null) {
            for (ContactInfo contact : contacts) {
                String userId = contact.getUserId();
                // Contacts without a user id are skipped: for example, three picks, one with an
                // empty id, send two ids.
                if (!TextUtils.isEmpty(userId)) {
                    userIds.add(userId);
                }
            }
        }
        // With nothing to add, the page just closes without any request.
        if (teamVO == null || userIds.isEmpty()) {
            close();
            return;
        }
        UserTeam team = teamVO.toUserTeam();
        new UserTeamsInteractor().addMembers(userIds, team, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                close();
            }

            @Override
            public void onError(int errorCode, String message) {
                // The error is only logged, with no retry, and the page still closes below.
                Log.e(TAG, "addMembers: errorCode={}, message={}", errorCode, message);
                close();
            }
        });
    }

    private void close() {
        // The callback may arrive after the fragment was removed, and getParentFragmentManager
        // throws IllegalStateException on a fragment that is not added, so closing is skipped
        // then.
        if (isAdded()) {
            FragmentManager fm = getParentFragmentManager();
            fm.popBackStack();
        }
    }
}
