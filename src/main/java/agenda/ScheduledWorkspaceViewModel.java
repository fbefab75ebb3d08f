/*
 * Turns a scheduled meet into observable workspace details for the UI. load publishes a workspace
 * id, the participants split into two lists, and the size of the second list. Each call to load
 * replaces all of these values, while cleanup drops only the stored info that getBinderInfo reads.
 */
package agenda;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.model2.BinderInfo;
import app.model2.Board;
import app.model2.BoardUser;
import app.model2.UserBinder;

/**
 * The details of a scheduled meet's workspace: the workspace (the chat the meet was scheduled from,
 * else the meet's own board) and the meet's people, split into assignees and viewers (read-only
 * members, access type 100).
 */
public class ScheduledWorkspaceViewModel extends ViewModel {
    private final MutableLiveData<BinderInfo> binderInfoData = new MutableLiveData<>();
    private final MutableLiveData<List<BoardUser>> assignees = new MutableLiveData<>();
    private final MutableLiveData<List<BoardUser>> viewers = new MutableLiveData<>();
    private final MutableLiveData<Integer> viewersCount = new MutableLiveData<>();
    private final MutableLiveData<Boolean> membersChanged = new MutableLiveData<>();
    private BinderInfo binderInfo;

    public LiveData<BinderInfo> getBinderInfoData() {
        return binderInfoData;
    }

    public LiveData<List<BoardUser>> getAssignees() {
        return assignees;
    }

    public LiveData<List<BoardUser>> getViewers() {
        return viewers;
    }

    public LiveData<Integer> getViewersCount() {
        return viewersCount;
    }

    public LiveData<Boolean> getMembersChanged() {
        return membersChanged;
    }

    /** The workspace board; null before load. */
    public Board getBinderInfo() {
        // Reads the board from the info that load stored. After cleanup this returns null even
        // though binderInfoData still holds the last value.
        return binderInfo != null ? binderInfo.getBoard() : null;
    }

    public void load(UserBinder meet) {
        // The original board id wins; a null or empty one falls back to the meet's own board id.
        String boardId = meet.getMeetOriginalBoardId();
        if (TextUtils.isEmpty(boardId)) {
            boardId = meet.getBoardId();
        }
        // The published info carries only the board id; nothing else is filled in here.
        BinderInfo info = new BinderInfo();
        info.setBinderId(boardId);
        binderInfo = info;
        binderInfoData.setValue(info);

        List<BoardUser> assigneeList = new ArrayList<>();
        List<BoardUser> viewerList = new ArrayList<>();
        List<BoardUser> participants = meet.getParticipants();
        // A meet with no participant list publishes two empty lists and a count of zero, so old
        // values from an earlier load do not remain.
        if (participants != null) {
            for (BoardUser user : participants) {
                if (user.isAccessTypeOne()) {
                    viewerList.add(user);
                } else {
                    assigneeList.add(user);
                }
            }
        }
        assignees.setValue(assigneeList);
        viewers.setValue(viewerList);
        viewersCount.setValue(viewerList.size());
    }

    public void cleanup() {
        binderInfo = null;
    }
}
