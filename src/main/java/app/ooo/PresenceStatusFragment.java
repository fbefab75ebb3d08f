package app.ooo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.TimeZone;

import app.interactor.MyProfileInteractorImpl;
import app.interactor.PresenceInteractor;
import app.interactor.PresenceInteractorImpl;
import app.interactor.ResultCallback;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;
import base.BaseFragment;
import com.belrazo.util.Log;

/**
 * The status page of EditPresenceActivity (fragment_index 0): the statuses to pick from
 * (PresenceStatusAdapter: the defaults and the user's own messages), the current one checked; a
 * pick is saved through the presence interactor and the check follows the saved presence.
 */
public class PresenceStatusFragment extends BaseFragment implements PresenceStatusAdapter.OnPresenceActionListener {
    private static final String TAG = "PresenceStatusFragment";

    private final PresenceInteractor interactor = new PresenceInteractorImpl();
    private final PresenceStatusAdapter adapter = new PresenceStatusAdapter(this);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<Presence> presences = Presence.defaults();
        for (PresenceManager.CustomMessage message : MepCoreManager.getInstance().getPresenceManager().getCustomMessages()) {
            presences.add(new Presence(message));
        }
        adapter.setPresences(presences);
        showCurrentPresence();
    }

    private void showCurrentPresence() {
        MepCoreManager.getInstance().getPresenceManager().fetchPresence(MyProfileInteractorImpl.getInstance().getOrganization(),
                new ResultCallback<PresenceInteractor.PresenceData>() {
                    @Override
                    public void onCompleted(PresenceInteractor.PresenceData data) {
                        adapter.setPresence(data);
                    }
                });
    }

    @Override
    public void onSelectPresence(Presence presence) {
        interactor.updatePresence(presence.status, presence.toMessageJson(), "", TimeZone.getDefault().getID(), new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                showCurrentPresence();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "update presence failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    @Override
    public void onEditPresence(Presence presence) {
        // no editor of the user's own messages is hosted here
    }

    @Override
    public void onDeletePresence(Presence presence) {
        // no editor of the user's own messages is hosted here
    }
}
