package binder.members;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.interactor.BinderRepository;
import app.interactor.ResultCallback;
import app.model2.BoardUser;

/**
 * Keeps a conversation's join requests (members whose requesting status is 10, pending) and acts
 * on its members: lets a requesting user in, or takes a member out. The listener hears the pending
 * users each time the board's members change, until release.
 */
public class MemberActionController {

    private final BinderRepository repository;
    private UsersListener listener;

    private final BinderRepository.BinderEventListener membersListener = new BinderRepository.BinderEventListener() {
        @Override
        public void onBinderLoadSuccess(boolean upToDate) {
            refresh();
        }

        @Override
        public void onMembersCreated(List<BoardUser> users) {
            refresh();
        }

        @Override
        public void onMembersUpdated(List<BoardUser> users) {
            refresh();
        }

        @Override
        public void onMembersDeleted(List<BoardUser> users) {
            refresh();
        }
    };

    public MemberActionController(BinderRepository repository, UsersListener listener) {
        this.repository = repository;
        this.listener = listener;
        repository.addBinderListener(membersListener);
    }

    /** Reloads the members and tells the listener the ones still asking to join. */
    public void refresh() {
        repository.fetchMembers(new ResultCallback<List<BoardUser>>() {
            @Override
            public void onSuccess(List<BoardUser> members) {
                List<BoardUser> pending = new ArrayList<>();
                if (members != null) {
                    for (BoardUser member : members) {
                        if (member.getRequestingUserStatus() == 10) {
                            pending.add(member);
                        }
                    }
                }
                if (listener != null) {
                    listener.onUsersChanged(pending);
                }
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
    }

    /**
     * selected true lets the user in (invited as a member, access 200); the callback gets the
     * user's id. selected false turns the request down.
     */
    public void setMemberSelected(BoardUser member, boolean selected, ResultCallback<String> callback) {
        if (!selected) {
            repository.removeBinder(member, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    callback.onSuccess(member.getUserId());
                }

                @Override
                public void onError(int code, String msg) {
                    callback.onError(code, msg);
                }
            });
            return;
        }
        repository.inviteMembers(null, Collections.singletonList(member.getUserId()), null, null, null, 200,
                null, false, true, false, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        callback.onSuccess(member.getUserId());
                    }

                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }
                });
    }

    /** Takes the member out of the conversation. */
    public void removeMember(BoardUser member, ResultCallback<Void> callback) {
        repository.removeBinder(member, callback);
    }

    /** No more calls reach the listener. */
    public void release() {
        listener = null;
    }
}
