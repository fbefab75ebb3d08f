package app.ooo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.interactor.BizGroupInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.ChatConfig;
import app.model2.GroupMember;
import app.workspace.MepCoreManager;
import app.workspace.PresenceManager;
import com.belrazo.util.Log;

/**
 * The out-of-office editor's presenter (OooFragment): the away messages to pick from (the default
 * statuses and the user's own), setting the user out of office with the picked message and backup
 * user, turning it off, removing an own message, and showing the backup user.
 * <p>
 * The editor calls these under its own names: updatePresence sets the out-of-office, loadPresences
 * (the switch off) turns it off, setCustomMessage(backup user id) shows that user; the view's
 * showProgress refreshes the messages, close ends the editor, showError(code) tells of a failure.
 */
class BinderListener implements PresenceListPresenter {
    private static final String TAG = "BinderListener";

    private final ChatConfig presenceInfo;
    private final PresenceManager messageStore;
    private final List<Presence> presences = new ArrayList<>();
    private PresenceListView view;

    private final ResultCallback<Void> saveCallback = new ResultCallback<Void>() {
        @Override
        public void onCompleted(Void result) {
            if (view != null) {
                view.close();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(TAG, "update out of office failed, code={}, msg={}", errorCode, message);
            if (view != null) {
                view.showError(errorCode);
            }
        }
    };

    BinderListener(ChatConfig presenceInfo) {
        this.presenceInfo = presenceInfo;
        this.messageStore = MepCoreManager.getInstance().getPresenceManager();
        reloadMessages();
    }

    private void reloadMessages() {
        presences.clear();
        presences.addAll(Presence.defaults());
        for (PresenceManager.CustomMessage message : messageStore.getCustomMessages()) {
            presences.add(new Presence(message));
        }
    }

    @Override
    public void attachView(PresenceListView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    /** The switch is off: the out-of-office is turned off. */
    @Override
    public void loadPresences() {
        messageStore.updateOutOfOffice(0, 0, new long[2], "", "", saveCallback);
    }

    @Override
    public List<Presence> getPresences() {
        return presences;
    }

    /** Sets the user out of office from start to end, or weekly in days, with the message and backup user. */
    @Override
    public void updatePresence(long start, long end, long[] days, Presence selection, String backupUserId) {
        messageStore.updateOutOfOffice(start, end, days, messageJson(selection), backupUserId, saveCallback);
    }

    /** The away message as the user's record keeps it: {title, DefaultIndex, msg, type}. */
    private String messageJson(Presence selection) {
        if (selection == null) {
            return "";
        }
        JSONObject json = new JSONObject();
        try {
            json.put("title", selection.title);
            json.put("DefaultIndex", selection.isDefault() ? presences.indexOf(selection) : -1);
            json.put("msg", selection.message);
            json.put("type", selection.type);
        } catch (JSONException e) {
            return "";
        }
        return json.toString();
    }

    /** Removes one of the user's own messages; the list is shown again once it is saved. */
    @Override
    public void removePresence(Presence presence) {
        if (presence == null || presence.isDefault()) {
            return;
        }
        List<PresenceManager.CustomMessage> messages = messageStore.getCustomMessages();
        for (int i = 0; i < messages.size(); i++) {
            if (presence.matches(messages.get(i))) {
                messages.remove(i);
                break;
            }
        }
        messageStore.updateCustomMessages(messages, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                reloadMessages();
                if (view != null) {
                    view.showProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "remove message failed, code={}, msg={}", errorCode, message);
                if (view != null) {
                    view.showError(errorCode);
                }
            }
        });
    }

    /** Shows the backup user with this id (nobody when it cannot be found). */
    @Override
    public void setCustomMessage(String backupUserId) {
        new BizGroupInteractorImpl().queryBizGroupMemberByUserId2(backupUserId, new ResultCallback<GroupMember>() {
            @Override
            public void onCompleted(GroupMember member) {
                if (view != null) {
                    view.showUser(member);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "backup user not found, code={}, msg={}", errorCode, message);
                if (view != null) {
                    view.showUser(null);
                }
            }
        });
    }
}
