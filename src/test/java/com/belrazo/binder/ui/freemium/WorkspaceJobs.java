package com.belrazo.binder.ui.freemium;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.client.SdkClient;
import app.interactor.ResultCallback;
import app.interactor.UserBinderInteractorImpl;
import app.model2.UserBinder;
import app.protocol.Request;
import invite.InviteRequest;
import java.util.Collections;
import java.util.UUID;

/** Shared steps of the workspace and flow job tests: an account and a workspace of it. */
public final class WorkspaceJobs {
    private WorkspaceJobs() {
    }

    /** Signs up a new account through the stand-in server (it is signed in after); returns its email. */
    public static String signUp(String first) {
        String email = first.toLowerCase() + "-" + UUID.randomUUID() + "@example.com";
        SdkClient.getInstance().register(email, null, first, "Tester", "secret-1", null);
        idle();
        return email;
    }

    /** Makes a board the way the new-chat screen does. */
    public static UserBinder newBoard(String name) {
        final UserBinder[] made = new UserBinder[1];
        new UserBinderInteractorImpl().createBinderByName(name, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError("board not made: " + code + " " + message);
            }
        });
        idle();
        return made[0];
    }

    /**
     * Makes a workspace: a board the server marks as a project (the app makes them from workspace
     * templates, which the stand-in holds none of), so the stand-in is told so directly.
     */
    public static UserBinder newWorkspace(String name) {
        UserBinder board = newBoard(name);
        Request mark = new Request("UPDATE_BOARD");
        mark.setObjectId(board.getBoardId());
        mark.put("is_project", Boolean.TRUE);
        SdkClient.getInstance().sendRequest(mark, null);
        idle();
        return board;
    }

    /** Invites the account of this email to the workspace, as the invite screen does. */
    public static void invite(UserBinder workspace, String email) {
        InviteRequest invite = new InviteRequest();
        invite.setEmails(Collections.singletonList(email));
        new UserBinderInteractorImpl().inviteMembers2(workspace, invite, 200, null, true, true,
                new ResultCallback<Void>() {
                    @Override
                    public void onError(int code, String message) {
                        throw new AssertionError("not invited: " + code + " " + message);
                    }
                });
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
